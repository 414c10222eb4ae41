/*
 * Empty params marker; database services get connections from ConnectionFactory instead.
 */
package com.solnolix.ide.node.common.service;

public class NodeServiceDbParams implements NodeServiceParams {

    public NodeServiceDbParams() {

    }
}
