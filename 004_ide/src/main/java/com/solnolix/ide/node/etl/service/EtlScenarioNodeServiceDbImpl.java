package com.solnolix.ide.node.etl.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * Keeps the ETL scenario nodes in the "system" database like the other nodes, and the scenario
 * XML in the same files as EtlScenarioNodeServiceXmlImpl, whose file methods it uses: a node it
 * saves is written through the node's own service, this one.
 */
public class EtlScenarioNodeServiceDbImpl extends IdeNodeServiceDbImpl
        implements EtlScenarioNodeService<NodeServiceDbParams> {

    private final EtlScenarioNodeServiceXmlImpl _files = new EtlScenarioNodeServiceXmlImpl();

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

    @Override
    public String open(final String fileName) throws Exception {
        return _files.open(fileName);
    }

    @Override
    public String save(final String name, final String code) throws Exception {
        return _files.save(name, code);
    }

    @Override
    public String saveNode(final EtlScenarioNode node, final String code) throws Exception {
        return _files.saveNode(node, code);
    }

    @Override
    public List<TypedKeyValue<TypedKeyValue<String, String>, String>> list() throws Exception {
        return _files.list();
    }
}
