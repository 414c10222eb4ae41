package com.solnolix.ide.node.etl.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * Service of the ETL scenario nodes: keeps them in the node tree and their scenario XML in files.
 * A relative scenario file name is looked up in the scenarios folder ("etl/" in the root data
 * folder); an absolute one is used as it is.
 *
 * @param <P> service params
 */
public interface EtlScenarioNodeService<P extends NodeServiceParams> extends IdeNodeService<P>, Service {

    /**
     * Reads a scenario file.
     *
     * @param fileName scenario file name
     * @return the scenario XML, null when the name is empty or the file does not exist
     * @throws Exception if the file cannot be read
     */
    String open(String fileName) throws Exception;

    /**
     * Saves the code as the scenario of the given name: the file of the scenario node of that name
     * under the ETL scenarios node is overwritten, or a new scenario node with a new file is added
     * there. Without the ETL scenarios node in the IDE tree only the file is written.
     *
     * @param name scenario name
     * @param code scenario XML
     * @return the full name of the file written
     * @throws Exception if the file or the tree cannot be written
     */
    String save(String name, String code) throws Exception;

    /**
     * Saves the code into the node's scenario file; a node without one gets a new file in the
     * scenarios folder. A name given in the scenario XML becomes the node's name. The tree is
     * written when the node changed.
     *
     * @param node the scenario node
     * @param code scenario XML
     * @return the full name of the file written
     * @throws Exception if the file or the tree cannot be written
     */
    String saveNode(EtlScenarioNode node, String code) throws Exception;

    /**
     * Lists the scenario files of the scenarios folder.
     *
     * @return the scenario name (the name in its XML, else the file's base name) and file name,
     * with the XML, in file name order; empty when there are none
     * @throws Exception if the folder cannot be read
     */
    List<TypedKeyValue<TypedKeyValue<String, String>, String>> list() throws Exception;
}
