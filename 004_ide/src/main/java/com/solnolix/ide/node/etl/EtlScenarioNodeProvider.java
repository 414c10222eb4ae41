package com.solnolix.ide.node.etl;

/**
 * Something that works on an ETL scenario node (a command enabled for it asks it for the node).
 */
public interface EtlScenarioNodeProvider {
    /**
     * @return the scenario node, or null when there is none
     */
    EtlScenarioNode getNode();
}
