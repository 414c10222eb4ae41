/*
 * Maps a folder tree reached through an IoProcessor onto IDE nodes. It lists a folder into child
 * folder and file nodes, and it adds, copies, renames and deletes entries. Each remote operation
 * gets the node's root folder node and its resource processor, then connects with the root's URL,
 * user, password and passive mode. It makes its remote calls and disconnects in a finally block,
 * so no connection outlives a call. A missing root or processor ends the operation early with
 * null, false or the unchanged node. getFileNode chooses a file node type from the extension:
 * first a class named after it, then the extension table, then the parser language lookup.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FileNodeText;
import com.solnolix.ide.node.file.FileNodeUnknown;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.RootFolderNode;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.FileResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.lang.ParserTypeFactory;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FolderNodeServiceImpl implements
        FolderNodeService<NodeServiceParams> {

    /**
     * Extension to node type suffix, consulted only when no FileNode class named after the
     * extension exists; getFileNode looks up the capitalised form such as "Png", so the
     * case-insensitive order is what lets it match these lowercase keys.
     */
    private final static Map<String, String> EXT_TYPE_MAP = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);

    static {
        EXT_TYPE_MAP.put("png", "Image");
        EXT_TYPE_MAP.put("gif", "Image");
        EXT_TYPE_MAP.put("tif", "Image");
        EXT_TYPE_MAP.put("tiff", "Image");
        EXT_TYPE_MAP.put("bmp", "Image");
        EXT_TYPE_MAP.put("jpeg", "Image");
        EXT_TYPE_MAP.put("jpg", "Image");
        EXT_TYPE_MAP.put("xls", "Excel");
        EXT_TYPE_MAP.put("xlsx", "ExcelXlsx");
    }

    /**
     * Copies a local file into this folder and returns a FileResource for the copy, or null when
     * there is no root, no processor, or the copy does not report that it may continue.
     */
    @Override
    public FileResource addFile(final FolderNode node, String path,
                                final File file) throws Exception {
        // Only the last name segment of the given path is kept and placed under this folder, so if
        // the folder's unix form is "/a/b/", a path "x/y.txt" becomes "/a/b/y.txt".
        path = FileUtils.getUnixFolderName(FilenameUtils.normalize(node.getFullFileName())) + FilenameUtils.getName(path);

        final RootFolderNode root = node.getRootFolderNode();

        if (root == null)
            return null;

        IoProcessor processor = root.getResourceProcessor();

        if (processor == null)
            return null;

        try {
            processor.connect(root.getUrl(), root.getUser(),
                    root.getPassword(), root.getPassiveMode(), null, null);

            // Source and destination are both split into folder and name because
            // FileProcessor.copy takes them as separate arguments.
            String fromFolder = FilenameUtils.getFullPath(file.getPath());
            String fromFileName = FilenameUtils.getName(file.getPath());
            String toFolder = FilenameUtils.getFullPath(path);
            String toFileName = FilenameUtils.getName(path);

            boolean ret = false;

            ret = new FileProcessor().copy(processor, fromFolder, toFolder, fromFileName, toFileName).isContinue();

            if (!ret)
                return null;

            // Size and date come from the local file, not read back from the remote side, so the
            // result describes the source at copy time.
            final FileResource fileResource = new FileResource(new File(path));

            fileResource.setLastModified(file.lastModified());
            fileResource.setSize(file.length());

            return fileResource;
        } finally {
            processor.disconnect();
        }
    }

    /**
     * The node's full name is set before any connection, so the node keeps the new path even when
     * there is no root or mkDir fails; the parent must be a FolderNode or the cast throws.
     */
    @Override
    public String addFolder(final FolderNode node) throws Exception {
        // A trailing separator is stripped, so a parent "/a/" and name "b" give "/a/b", which is
        // then both the directory created and the value returned on success.
        node.setFullFileName(FilenameUtils.normalizeNoEndSeparator(FileUtils.getUnixFolderName(((FolderNode) node.getParent()).getFullFileName()) + node.getName()));

        final RootFolderNode root = node.getRootFolderNode();

        if (root == null)
            return null;

        final IoProcessor processor = root.getResourceProcessor();

        if (processor == null)
            return null;

        try {
            processor.connect(root.getUrl(), root.getUser(),
                    root.getPassword(), root.getPassiveMode(), null, null);

            return processor.mkDir(node.getFullFileName()) ? node
                    .getFullFileName() : null;
        } finally {
            processor.disconnect();
        }
    }

    /**
     * Copies one file into another folder, possibly under a different root, by having the source
     * processor copy to the destination processor under the same file name.
     */
    @Override
    public boolean copy(final FolderNode toNode, final FileNode node)
            throws Exception {
        final RootFolderNode sourceRoot = node.getRootFolderNode();
        final RootFolderNode destRoot = toNode.getRootFolderNode();

        if (sourceRoot == null || destRoot == null)
            return false;

        // A file already in the target folder is not copied; the check compares full names as
        // plain strings, so differently spelled paths to the same folder pass it.
        if (((FolderNode) node.getParent()).getFullFileName().equals(
                toNode.getFullFileName()))
            return false;

        final IoProcessor sourceProcessor = sourceRoot.getResourceProcessor();
        final IoProcessor destProcessor = destRoot.getResourceProcessor();

        if (sourceProcessor == null || destProcessor == null)
            return false;

        try {
            sourceProcessor.connect(sourceRoot.getUrl(), sourceRoot.getUser(),
                    sourceRoot.getPassword(), sourceRoot.getPassiveMode(), null, null);
            destProcessor.connect(destRoot.getUrl(), destRoot.getUser(),
                    destRoot.getPassword(), destRoot.getPassiveMode(), null, null);

            String fromFolder = Utils.makeString(FilenameUtils.getFullPath(node
                    .getFullFileName()));

            String fileName = node.getName();

            String toFolder = Utils.makeString(toNode.getFullFileName());

            return sourceProcessor.copy(destProcessor, fromFolder, toFolder, fileName, fileName).isContinue();

        } finally {
            // Both processors are disconnected here, also when the destination connect throws
            // after the source one succeeded.
            sourceProcessor.disconnect();
            destProcessor.disconnect();
        }
    }

    /**
     * Deletes the folder's normalised path, with forward slashes, through the root's processor and
     * returns the processor's result; the node must be a FolderNode.
     */
    public boolean deleteNode(final IdeNode ideNode,
                              final NodeServiceParams params) throws Exception {
        final FolderNode node = (FolderNode) ideNode;

        final RootFolderNode root = node.getRootFolderNode();

        if (root == null)
            return false;

        final IoProcessor processor = root.getResourceProcessor();

        if (processor == null)
            return false;

        try {
            processor.connect(root.getUrl(), root.getUser(),
                    root.getPassword(), root.getPassiveMode(), null, null);

            return processor.delete(FilenameUtils.separatorsToUnix(FilenameUtils.normalize(node.getFullFileName())), "");
        } finally {
            processor.disconnect();
        }
    }

    /**
     * Expanding a folder means re-reading its children through refresh.
     */
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return refresh((FolderNode) ideNode);
    }

    /**
     * Builds a detached FileNode from a listing entry and copies name, path, size and date onto
     * it; an entry without an extension becomes a plain text node.
     */
    @Override
    public FileNode getFileNode(final FileResource file) throws Exception {
        FileNode fileNode = null;

        final String path = file.getPath();

        String ext = FilenameUtils.getExtension(path);

        if (Utils.isNothing(ext))
            fileNode = new FileNodeText();
        else {
            // An extension "PNG" becomes "Png" and is appended to the FileNode class name; lookup
            // failures are logged and leave fileNode null so the next fallback runs.
            ext = Utils.capFirstChar(ext.toLowerCase());
            try {
                fileNode = (FileNode) ObjectFactory.instance().get(
                        FileNode.class.getName() + ext);
            } catch (Exception ex) {
                Logger.log(0, this, Resource.ERROR_GENERAL.getValue(),
                        ex);
            }

            if (fileNode == null) {
                // For example "Jpg" with no class of its own maps to "Image" and is looked up
                // again as the FileNode class name plus "Image".
                final String type = EXT_TYPE_MAP.get(ext);

                if (type != null) {
                    try {
                        fileNode = (FileNode) ObjectFactory.instance().get(
                                FileNode.class.getName() + Utils.capFirstChar(type.toLowerCase()));
                    } catch (Exception ex) {
                        Logger.log(0, this,
                                Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }

            if (fileNode == null) {
                // As the last resort the parser factory's language decides: a known language gives
                // a text node, while an unknown extension gives FileNodeUnknown with the Text
                // editor and language "None".
                final ParserTypeFactory parserTypeFactory = (ParserTypeFactory) ObjectFactory.instance()
                        .get(ParserTypeFactory.class.getName(), true);

                final String lang = parserTypeFactory.getLangByExt(ext, null);

                if (lang != null) {
                    fileNode = new FileNodeText();
                    // Known languages get an editor named after the language;
                    // the "None" language falls back to the plain Text editor
                    fileNode.setEditorType(
                            !"None".equalsIgnoreCase(lang) ? Utils.capFirstChar(lang.toLowerCase()) : "Text");
                    fileNode.setFileLang(lang);
                } else {
                    fileNode = new FileNodeUnknown();
                    fileNode.setEditorType("Text");
                    fileNode.setFileLang("None");
                }
            }
        }

        fileNode.setName(FilenameUtils.getName(path));
        fileNode.setFullFileName(path);
        fileNode.setFileSize(file.getSize());
        fileNode.setFileDate(file.getLastModified());

        return fileNode;
    }

    /**
     * Lists every entry of the folder with the "*" pattern through a processor the caller has
     * already connected; returns null when the node has no root.
     */
    private List<FileResource> getFiles(final FolderNode node,
                                        final IoProcessor processor) throws Exception {
        final RootFolderNode root = node.getRootFolderNode();

        if (root == null)
            return null;

        return processor.getList(
                FileUtils.getUnixFolderName(node.getFullFileName()), "*", true, -1);
    }

    /**
     * Persisting and populating leave the node as it is; folder content is loaded only by refresh.
     */
    public IdeNode persistNode(final IdeNode ideNode,
                               final NodeServiceParams params) throws Exception {
        return ideNode;
    }

    public IdeNode populateNode(final IdeNode ideNode,
                                final NodeServiceParams params) throws Exception {
        return ideNode;
    }

    /**
     * Children are cleared first, so a missing root or processor leaves the folder empty rather
     * than stale.
     */
    @Override
    public FolderNode refresh(final FolderNode node) throws Exception {
        if (node.getChildren() != null)
            node.getChildren().clear();

        final RootFolderNode root = node.getRootFolderNode();

        if (root == null)
            return node;

        final IoProcessor processor = root.getResourceProcessor();

        if (processor == null)
            return node;

        // The old error is cleared only after the root and processor checks, so an early return
        // keeps any previous message.
        node.setError(null);

        try {
            processor.connect(root.getUrl(), root.getUser(),
                    root.getPassword(), root.getPassiveMode(), null, null);

            final List<FileResource> files = getFiles(node, processor);

            if (files == null)
                return node;

            for (FileResource file : files) {
                if (file.isDirectory()) {
                    // Empty paths and the listing's self and parent entries "./.", "./.." and "./"
                    // are skipped.
                    if (!Utils.isNothing(file.getPath())
                            && !file.getPath().equals("./.")
                            && !file.getPath().equals("./..")
                            && !file.getPath().equals("./")) {
                        final FolderNode folderNode = new FolderNode();

                        final String folder = FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator(file.getPath()));

                        if (Utils.isNothing(folder))
                            continue;

                        // A false key from the folder's filter drops the subfolder; a non-null
                        // value replaces its display name, while the folder name stays the last
                        // segment, e.g. "c" for "/a/b/c".
                        final TypedKeyValue<Boolean, String> filterRet = node
                                .filter(folder);

                        if (!filterRet.getKey())
                            continue;

                        folderNode.setFolderName(folder.substring(folder.lastIndexOf('/') + 1));
                        folderNode.setName(filterRet.getValue() == null ? folderNode
                                .getFolderName() : filterRet.getValue());
                        folderNode.setFullFileName(folder);
                        folderNode.setFileDate(file.getLastModified());
                        folderNode.setParent(node);

                        List<FileResource> filesInFolder = null;

                        // Each subfolder is listed once more only to set its expandable flag; a
                        // failure there is logged and stored on that child instead of failing the
                        // whole refresh.
                        try {
                            filesInFolder = getFiles(folderNode, processor);
                        } catch (Exception ex) {
                            Logger.log(3, this,
                                    Resource.ERROR_GENERAL.getValue(), ex);
                            folderNode.setError(Utils.getStackTraceAsString(ex));
                        }

                        // A failed or empty listing leaves the child not expandable.
                        final boolean expandabe = filesInFolder != null
                                && filesInFolder.size() > 0;

                        folderNode.setExpandable(expandabe);
                        node.addChild(folderNode);
                    }
                } else
                    node.addChild(getFileNode(file));
            }

            // Sorting runs after all children are added.
            node.sort();

            return node;

        } catch (Exception ex) {
            // The stack trace is stored on the node before the exception is rethrown, and children
            // added so far stay attached.
            node.setError(Utils.getStackTraceAsString(ex));
            throw ex;
        } finally {
            processor.disconnect();
        }
    }

    /**
     * For a folder the whole path moves to the parent path plus the new name with empty file
     * names; for a file the folder stays and only the name changes, so "/a/x.txt" renamed to
     * "y.txt" returns "/a/y.txt".
     */
    @Override
    public String rename(final IdeNode node, final String name) throws Exception {
        RootFolderNode root = null;

        String fromFolder = null;
        String toFolder = null;
        String fromFileName = null;
        String toFileName = null;

        String ret = null;

        if (node instanceof FolderNode) {
            root = ((FolderNode) node).getRootFolderNode();
            fromFolder = FileUtils.getUnixFolderName(((FolderNode) node).getFullFileName());
            toFolder = FileUtils.getUnixFolderName(((FolderNode) node).getParentPath() + name);
            fromFileName = "";
            toFileName = "";
            ret = toFolder;
        } else if (node instanceof FileNode) {
            root = ((FileNode) node).getRootFolderNode();
            fromFolder = FilenameUtils.getFullPath(((FileNode) node).getFullFileName());
            toFolder = fromFolder;
            fromFileName = node.getName();
            toFileName = name;
            ret = toFolder + toFileName;
        } else
            return null;

        // Other node types, an empty source folder, a missing root or processor, and a failed
        // rename all give null.
        if (Utils.isNothing(fromFolder) || root == null)
            return null;

        final IoProcessor processor = root.getResourceProcessor();

        if (processor == null)
            return null;

        try {
            processor.connect(root.getUrl(), root.getUser(),
                    root.getPassword(), root.getPassiveMode(), null, null);

            return processor.rename(fromFolder, toFolder, fromFileName, toFileName) ? ret : null;
        } finally {
            processor.disconnect();
        }
    }

}
