package com.solnolix.io;

import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.solnolix.etl.sql.connection.GenericUrlParser;
import com.solnolix.etl.sql.connection.SshTunnel;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * MongoDB I/O processor.
 * <p/>
 * An {@link IoProcessor} for "working" with MongoDB.
 *
 */
public class MongoProcessor implements IoProcessor, SplitReceiver {

    /**
     * Default cap on the number of documents getList lists.
     */
    private static int DEFAULT_NUMBER_OF_DOCS = 1000;
    /**
     * Upper bound for numberofdocs; larger configured values are cut down to this.
     */
    private static int MAX_NUMBER_OF_DOCS = 10000;

    public static final String REMOVE_OBJECT_ID = "remove";
    public static final String KEEP_OBJECT_ID = "keep";
    public static final String FLATTEN_OBJECT_ID = "flatten";

    /**
     * Integer codes for the removeid setting, kept in objectIdAction and switched on when
     * documents are read.
     */
    public static final int REMOVE_ID = 0;
    public static final int KEEP_ID = 1;
    public static final int FLATTEN_ID = 2;

    public static final String ON_UPDATE_SET = "set";
    public static final String ON_UPDATE_UPDATE = "update";
    public static final String ON_UPDATE_REPLACE = "replace";

    public static final String NAME = "MongoDB";

    public static final String DATABASE_PROP = "database";

    public static final String COLLECTION_PROP = "collection";

    public static final String FILTER_PROP = "documentfilter";

    private static final String ENCODING_PROP = "charencoding";

    private static final String REMOVE_ID_PROP = "removeid";

    private static final String ON_UPDATE_PROP = "onupdate";

    private static final String NUMBER_OF_DOCS_PROP = "numberofdocs";

    private MongoClient mongoClient;

    private MongoDatabase mongoDatabase;

    private ThreadLocal<String> currentDocument = new ThreadLocal<>();

    private String database;
    private String collection;
    private String filter;
    private int objectIdAction = REMOVE_ID;
    private String onUpdate = ON_UPDATE_REPLACE;
    private int numberOfDocs = DEFAULT_NUMBER_OF_DOCS;
    private Properties connectionProperties;
    private SshTunnel sshTunnel = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect(String url, String user, String password,
                        boolean passiveMode, String params, Object request) throws Exception {

        // All settings come from the params string, not from the URL.
        this.connectionProperties = Utils.getProperties(params);
        this.database = connectionProperties.getProperty(DATABASE_PROP);

        if (Utils.isNothing(this.database))
            throw new Exception("Database must be specified");

        this.collection = connectionProperties.getProperty(COLLECTION_PROP);

        if (Utils.isNothing(this.collection))
            throw new Exception("Collection must be specified");

        // Accepts "remove", "keep" or "flatten" in any case. Any other value goes through
        // Utils.str2Bool with true as the default: true removes the id and false keeps it, so
        // "false" keeps it.
        String action = connectionProperties.getProperty(REMOVE_ID_PROP);

        if (Utils.isNothing(action))
            objectIdAction = REMOVE_ID;
        else
            switch (action.toLowerCase()) {
                case REMOVE_OBJECT_ID:
                    objectIdAction = REMOVE_ID;
                    break;
                case KEEP_OBJECT_ID:
                    objectIdAction = KEEP_ID;
                    break;
                case FLATTEN_OBJECT_ID:
                    objectIdAction = FLATTEN_ID;
                    break;
                default: {
                    if (Utils.str2Bool(action, true))
                        objectIdAction = REMOVE_ID;
                    else
                        objectIdAction = KEEP_ID;
                }
            }

        // This value is matched exactly, without lowercasing, in insertOrUpdateDocument. A value
        // other than "replace", "update" or "set" means no write happens at all.
        this.onUpdate = connectionProperties.getProperty(ON_UPDATE_PROP, ON_UPDATE_REPLACE);

        // Capped at MAX_NUMBER_OF_DOCS, so a configured 50000 becomes 10000.
        this.numberOfDocs = Math.min(Utils.str2Int(connectionProperties.getProperty(NUMBER_OF_DOCS_PROP), DEFAULT_NUMBER_OF_DOCS), MAX_NUMBER_OF_DOCS);
        this.filter = connectionProperties.getProperty(FILTER_PROP);

        // Null unless jdbc.ssh.host is set.
        sshTunnel = getSshTunnel(url, connectionProperties);

        // The URL is swapped only for a tunnel that is both SSH and connected. Otherwise the
        // client connects to the URL as given.
        if (sshTunnel != null && sshTunnel.isSsh() && sshTunnel.isConnected())
            url = sshTunnel.getUrl();

        // User and password are folded into the connection string under the mongodb protocol
        // rather than passed separately.
        mongoClient = MongoClients.create(
                UrlUtils.getUrlWithProtocolUserNameAndPassword(url, "mongodb", user, password));

        mongoDatabase = mongoClient.getDatabase(database);
    }

    /**
     * Sets up a connection to the jump host defined in the connection properties.
     *
     * @param url   database url
     * @param props to get SSH host, password etc
     * @return a new instance of SSH tunnel
     */
    public SshTunnel getSshTunnel(String url, Properties props) throws Exception {
        // The SSH settings share the jdbc.ssh.* keys used by JDBC connections.
        String sshHost = props.getProperty("jdbc.ssh.host");

        if (Utils.isNothing(sshHost))
            return null;

        // 27017 is the standard MongoDB port.
        return new SshTunnel(url, props, new GenericUrlParser(27017, true));
    }

    /**
     * Gets connection to a database.
     *
     * @return MongoDatabase instance.
     */
    public MongoDatabase getMongoDatabase() {
        return mongoDatabase;
    }

    /**
     * Gets filter for documents.
     *
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the filter.
     *
     * @param filter filter for documents
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Gets collection.
     *
     * @return the collection
     */
    public String getCollection() {
        return collection;
    }

    /**
     * Sets the collection.
     *
     * @param collection collection in the database
     */
    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWildcardAlgorithm() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder, final String filename, final String toFilename) throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            /*
             * Get an input stream from get(String, String) implementation of this class.
             */
            in = get(fromFolder, filename);

            if (in == null)
                /*
                 * Nothing to do here.
                 */
                return ret;

            /*
             * Pass an input stream to the put(String, String, InputStream) of the'target' processor.
             */
            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();

            // done() runs only when the target accepted the data, and only after the input stream
            // is closed.
            if (ret.isContinue()) {
                /*
                 * And make sure everything commited if needed.
                 */
                ret.setContinue(this.done());
            }
        }

        return ret;
    }

    /**
     * Returns null for a null cursor or for one with no documents; only the first match is read.
     */
    private Document getFirstDocument(MongoCursor<Document> cursor) {
        if (cursor != null)
            try {
                if (cursor.hasNext())
                    return cursor.next();
            } finally {
                cursor.close();
            }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(String folder, final String filename) throws Exception {
        MongoCollection<Document> theCollection = getDocuments(collection);

        if (theCollection != null) {
            // An empty or null filename matches every document, so this deletes the whole
            // collection.
            MongoCursor<Document> cursor = findDocuments(theCollection, filename);

            if (cursor == null)
                return false;

            long count = 0;

            while (cursor.hasNext()) {
                Document document = cursor.next();

                // Each document is removed by using the whole fetched document as the filter, with
                // one round trip per match.
                DeleteResult result = theCollection.deleteOne(document);

                count += result != null ? result.getDeletedCount() : 0;
            }

            // True when at least one document was removed.
            return count > 0;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        // Failures are logged rather than rethrown, so the tunnel below is still closed when
        // closing the client fails.
        if (mongoClient != null) {
            try {
                mongoClient.close();
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
            }
        }

        if (sshTunnel != null && sshTunnel.isSsh() && sshTunnel.isConnected()) {
            try {
                sshTunnel.getSession().disconnect();
            } catch (Exception ex) {
                Logger.log(3, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Dumps a content of the output stream into the MongoDB collection.
     *
     * @param outputStream output stream, presumably with a JSON document in it
     * @param name         document id
     * @throws Exception
     */
    public void dumpOutput(OutputStream outputStream, final String name)
            throws Exception {
        String encoding = getEncoding();

        String value = null;

        // Without charencoding the bytes are decoded with the platform default charset.
        if (Utils.isNothing(encoding))
            value = new String(((ByteArrayOutputStream) outputStream).toByteArray());
        else
            value = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);

        Document document = Document.parse(value);

        MongoCollection<Document> theCollection = getDocuments(collection);

        // A name recorded by getOutputStream on this thread takes priority over the name argument.
        String id = currentDocument.get();

        if (Utils.isNothing(id))
            id = name;

        insertOrUpdateDocument(theCollection, document, id);
    }

    /**
     * Either inserts a new JSON document or updates existing one.
     *
     * @param theCollection an instance of the MongoDB collection to update
     * @param document      JSON document
     * @param id            document id
     * @throws Exception
     */
    public void insertOrUpdateDocument(MongoCollection<Document> theCollection, Document document, String id)
            throws Exception {
        // Any _id already in the document is overwritten with the given string id, so the caller's
        // id always becomes the key.
        if (!document.containsKey("_id"))
            document.append("_id", id);
        else
            document.put("_id", id);

        switch (onUpdate) {
            case ON_UPDATE_REPLACE: {
                // The id is matched as an exact string _id, the same key the document is written
                // under. The _id of the match then becomes the replace target.
                Document existingDocument = getFirstDocument(theCollection.find(Filters.eq("_id", id)).iterator());

                if (existingDocument != null)
                    theCollection.replaceOne(Filters.eq("_id", existingDocument.get("_id")), document);
                else
                    theCollection.insertOne(document);
                break;
            }
            // Both "update" and "set" upsert by plain string equality on _id, as the replace
            // branch looks up. $set merges fields into an existing document instead of replacing
            // it.
            case ON_UPDATE_UPDATE:
            case ON_UPDATE_SET: {
                Document upsert = new Document();
                upsert.append("$set", document);

                theCollection.updateOne(Filters.eq("_id", id), upsert, new UpdateOptions().upsert(true));
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus get(IoProcessor client, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            /*
             * Get an input stream from get(String, String) implementation of this class.
             */
            in = get(fromFolder, filename);

            if (in == null)
                /*
                 * Nothing to do here.
                 */
                return new IoStatus(false);

            /*
             * Pass an input stream to the put(String, String, InputStream) of the 'target' processor.
             */
            ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();

            if (ret.isContinue()) {
                /*
                 * And make sure everything commited if needed.
                 */
                ret.setContinue(this.done());
            }
        }

        return ret;
    }

    /**
     * Finds JSON documents in the collection.
     *
     * @param theCollection an instance of the MongoDB collection to search
     * @param id            document id
     * @return a cursor of found documents.
     */
    public MongoCursor<Document> findDocuments(MongoCollection<Document> theCollection, final String id) throws Exception {
        MongoCursor<Document> cursor = null;

        // string is null or empty, returns all documents in the collection
        if (Utils.isNothing(id))
            return theCollection.find().iterator();

        // Checked first, so any 24-character hex string is queried as an ObjectId and never as a
        // string _id with the same text.
        if (ObjectId.isValid(id))
            /*
             * Get a cursor for accessing all documents where _id = id. Logically, there should be only one document.
             */
            cursor = theCollection.find(Filters.eq("_id", new ObjectId(id))).iterator();
        else if (FileUtils.isWildCard(id))// regexp, returns all documents matching the regex
            cursor = theCollection.find(new BasicDBObject("_id",
                            Pattern.compile(id)))
                    .iterator();
        else {// value is a string, might be a json filter for the document
            String filter = id.trim();

            // Only text that starts with { and ends with } after trimming is parsed as a query;
            // anything else is an exact string _id.
            if (filter.startsWith("{") && filter.endsWith("}"))
                cursor = theCollection.find(BasicDBObject.parse(filter)).iterator();
            else
                cursor = theCollection.find(Filters.eq("_id", filter)).iterator();
        }

        return cursor;
    }

    /**
     * Get a collection from the database.
     *
     * @param collectionName name or the collection
     * @return an instance of the MongoCollection.
     */
    public MongoCollection<Document> getDocuments(final String collectionName) {
        return mongoDatabase.getCollection(collectionName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream get(String fromFolder, final String filename) throws Exception {
        // Every matching document is joined into one JSON text.
        MongoCursor<Document> cursor = findDocuments(getDocuments(collection), filename);

        if (cursor != null) {
            String jsonToReturn = "";
            long count = 0L;

            while (cursor.hasNext()) {
                Document document = cursor.next();

                // KEEP_ID matches no case and leaves _id untouched.
                switch (getObjectIdAction()) {
                    case REMOVE_ID: {
                        document.remove("_id");
                        break;
                    }
                    case FLATTEN_ID: {

                        Object objectId = document.get("_id");

                        // Flattening rewrites only ObjectId values, as their hex string; ids of
                        // other types stay as they are.
                        if (objectId instanceof ObjectId) {
                            document.remove("_id");
                            document.put("_id", ((ObjectId) objectId).toHexString());
                        }

                        break;
                    }
                }

                String json = document.toJson();

                count += 1;

                // One match is returned as a bare object and several as an array: three matches
                // give "[a,b,c]".
                if (count == 1)
                    jsonToReturn = json;
                else
                    jsonToReturn += "," + json;
            }

            // Zero matches is an error rather than an empty stream.
            if (count == 0)
                throw new Exception(String.format("No documents found for %s", filename));

            if (count > 1)
                jsonToReturn = "[" + jsonToReturn + "]";

            return Utils.getInputStreamFromString(jsonToReturn);
        } else
            throw new Exception(String.format("No documents found for %s", filename));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        // NOOP -- use get
        return false;
    }

    /**
     * Gets encoding for the CHAR or VARCHAR data.
     * <p/>
     * The actual value of the encoding will be returned from the
     * "charencoding" property.
     *
     * @return encoding or null, or empty string if nothing was found.
     */
    private String getEncoding() {
        return connectionProperties.getProperty(ENCODING_PROP);
    }

    private void addDocument(List<FileResource> files, Document document) {
        FileResource fileResource = new FileResource();
        // The listed name is the _id as text, so an ObjectId appears in hex form and can be passed
        // back to findDocuments.
        fileResource.setName(document.get("_id").toString());
        fileResource.setIsDirectory(false);

        files.add(fileResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        // The folder and filename arguments are not used. The listing comes from the configured
        // collection and filter.
        MongoCollection<Document> theCollection = getDocuments(collection);

        List<FileResource> files = new ArrayList<>();
        // counter starts at 1 and is tested before it grows, so with numberOfDocs at 1000 the loop
        // stops right after the 1000th document.
        int counter = 1;

        if (Utils.isNothing(this.filter)) {
            FindIterable<Document> docs = theCollection.find();
            MongoCursor cursor = docs.iterator();

            while (cursor.hasNext()) {
                Document document = (Document) cursor.next();

                addDocument(files, document);

                // A maxFiles of 0 or less sets no caller limit, but numberOfDocs still applies.
                if (maxFiles > 0 && files.size() == maxFiles)
                    break;

                if (counter++ >= this.numberOfDocs)
                    break;
            }

            cursor.close();
        } else {
            MongoCursor<Document> cursor = findDocuments(theCollection, filter);

            if (cursor != null) {
                while (cursor.hasNext()) {
                    Document document = cursor.next();

                    addDocument(files, document);

                    if (maxFiles > 0 && files.size() == maxFiles)
                        break;

                    if (counter++ >= this.numberOfDocs)
                        break;
                }

                cursor.close();
            }
        }

        return files;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream(String fileName) throws Exception {
        // Recorded per thread so that dumpOutput, called later on the same thread, writes under
        // this name.
        currentDocument.set(fileName);

        return new ByteArrayOutputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/mongo.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        // The proxy arguments are not used, and the returned instance is not connected.
        return new MongoProcessor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFileSystem() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTruncateUrl() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean mkDir(String folder) throws Exception {
        if (mongoDatabase.getCollection(folder) == null)
            mongoDatabase.createCollection(folder);

        return mongoDatabase.getCollection(folder) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move(IoProcessor processor, String fromFolder, String toFolder, final String filename, final String toFilename)
            throws Exception {
        InputStream in = null;

        boolean ret = false;

        try {
            /*
             * Get an input stream from get(String, String) implementation of this class.
             */
            in = get(fromFolder, filename);

            if (in == null)
                /*
                 * Nothing to do here.
                 */
                return false;

            /*
             * Pass an input stream to the put(String, String, InputStream) of the'target' processor.
             */
            ret = processor.put(toFolder, toFilename, in).isContinue();

            /*
             * Delete source file if it has been successfully copied to a target
             */
            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();

            // done() runs only when the put succeeded and the source was deleted.
            if (ret)
                /*
                 * And make sure everything commited if needed.
                 */
                ret = done();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(IoProcessor client, String fromFolder, String toFolder, final String filename) throws Exception {
        InputStream in = null;

        boolean ret = false;

        try {
            // Get an input stream from get(String, String) implementation of the
            // 'source' processor.
            in = client.get(fromFolder, filename);

            if (in == null)
                /*
                 * Nothing to do here.
                 */
                return false;

            /*
             * Pass an input stream to the put(String, String, InputStream) of this class.
             */
            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            // done() is called on the source processor, not on this one.
            if (ret)
                /*
                 * Make sure everything commited if needed.
                 */
                ret = client.done();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus put(String toFolder, final String filename, InputStream in) throws Exception {
        MongoCollection<Document> theCollection = mongoDatabase.getCollection(collection);

        byte[] bytes = Utils.readBytesFromInputStream(in, false);

        // Empty input writes nothing and returns a stop status.
        if (bytes == null || bytes.length == 0)
            return new IoStatus(false);

        // Without charencoding the bytes are decoded with the platform default charset.
        String encoding = getEncoding();
        Document document = Document.parse(Utils.isNothing(encoding) ? new String(bytes) : new String(bytes, encoding));

        insertOrUpdateDocument(theCollection, document, filename);

        return new IoStatus(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        // NOOP -- use put
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int rank() {
        return 7;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename(String fromFolder, String toFolder, final String filename, final String toFilename) throws Exception {
        // Identical source and target names are a no-op that reports false.
        if (filename.equals(toFilename))
            return false;

        MongoCollection<Document> theCollection = mongoDatabase.getCollection(collection);

        Document document = getFirstDocument(findDocuments(theCollection, filename));

        if (document == null)
            return false;

        Object originalId = document.get("_id");

        // insertOrUpdateDocument replaces the fetched document's _id with toFilename before
        // writing.
        insertOrUpdateDocument(theCollection, document, toFilename);

        if (!toFilename.equals(originalId))
            theCollection.deleteOne(Filters.eq("_id", originalId));

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsCdata() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsFiles() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirect() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream get(Object cData) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean forceFileExtension() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActualName(String name) {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApi() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int maxObjectsInBatch() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStreamingProcessor() {
        return false;
    }

    public int getObjectIdAction() {
        return objectIdAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String appendPrefix() {
        return null;
    }

    @Override
    public boolean preserveUrl() {
        return true;
    }
}
