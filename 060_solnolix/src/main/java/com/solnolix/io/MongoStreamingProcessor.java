/*
 * Adds streaming on top of the inherited MongoDB processor, which must already be connected.
 * consume reads the documents of one collection and hands each to the connector as JSON with a
 * running row number. stream parses each incoming message into a document and inserts or updates
 * it by a derived id. The read and write collections are each resolved from the first package's
 * filter and cached in fields, so later packages reuse them. getList returns collection names
 * rather than document ids.
 */
package com.solnolix.io;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;
import org.bson.types.ObjectId;

public class MongoStreamingProcessor extends MongoProcessor implements StreamingProcessor {
    public static final String NAME = "MongoDB Streaming";
    /**
     * Set by the first stream call and never reset; later calls write to the same collection.
     */
    private MongoCollection<Document> theCollectionToUpdate = null;
    private MongoCollection<Document> theCollectionToRead = null;
    /**
     * Stays null unless the insert target has a dot, in which case ids come from this document
     * field.
     */
    private String idFieldName = null;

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
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        List<FileResource> files = new ArrayList<>();

        for (String collectionName : getMongoDatabase().listCollectionNames()) {
            FileResource fileResource = new FileResource();

            fileResource.setName(collectionName);
            files.add(fileResource);

            // A maxFiles of zero or less means no limit; folder and filename are not used.
            if (maxFiles > 0 && files.size() == maxFiles)
                break;
        }

        return files;
    }

    private void prepareToConsume(StreamingPackage streamingPackage) {
        // Only the first package picks the collection and filter, since later calls return here.
        if (theCollectionToRead != null)
            return;

        if (!Utils.isNothing(streamingPackage.getFilter())) {
            // Splits at the first dot: "orders.{\"total\":5.5}" gives collection "orders" and
            // filter "{\"total\":5.5}", so dots after the first one stay in the filter.
            if (streamingPackage.getFilter().contains(".")) {
                int dotIndex = streamingPackage.getFilter().indexOf(".");

                setCollection(streamingPackage.getFilter().substring(0, dotIndex));
                setFilter(streamingPackage.getFilter().substring(dotIndex + 1));
            } else
                setCollection(streamingPackage.getFilter());
        }


        theCollectionToRead = getDocuments(getCollection());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consume(StreamingConnector connector, StreamingPackage streamingPackage) throws Exception {
        long count = 0;

        prepareToConsume(streamingPackage);

        // A null or empty filter makes findDocuments return every document in the collection.
        MongoCursor<Document> cursor = findDocuments(theCollectionToRead, getFilter());

        if (cursor != null) {
            try {
            AtomicLong row = new AtomicLong(0L);

            while (cursor.hasNext()) {
                Document document = cursor.next();

                // KEEP_ID leaves _id untouched, the same handling as the inherited get.
                switch (getObjectIdAction()) {
                    case REMOVE_ID: {
                        document.remove("_id");
                        break;
                    }
                    case FLATTEN_ID: {

                        Object objectId = document.get("_id");

                        if (objectId instanceof ObjectId) {
                            document.remove("_id");
                            document.put("_id", ((ObjectId) objectId).toHexString());
                        }

                        break;
                    }
                }

                String json = document.toJson();

                // The row number is passed before it is incremented, so the first document is row
                // 0.
                connector.consume(streamingPackage, json, row);

                row.incrementAndGet();

                count += 1;
            }
            } finally {
                cursor.close();
            }
        }

        // Returns false when no document matched, including when the cursor is null.
        return count > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareToStream() throws Exception {

    }

    private String getDocId(Document document, String insertInto, String uniqueId) {
        String id = uniqueId;

        // The first message fixes the target collection and id field; insertInto on later calls is
        // ignored; with none, the collection of the connection is used.
        if (theCollectionToUpdate == null) {
            // For "users.email" the collection becomes "users" and each document's "email" value
            // becomes its id.
            if (insertInto != null && insertInto.contains(".")) {
                int dotIndex = insertInto.indexOf(".");

                setCollection(insertInto.substring(0, dotIndex));
                idFieldName = insertInto.substring(dotIndex + 1);
            } else if (!Utils.isNothing(insertInto))
                setCollection(insertInto);

            theCollectionToUpdate = getDocuments(getCollection());
        }

        if (idFieldName != null) {
            Object theId = document.get(idFieldName);

            // If the field is missing, the package's unique id is kept, and a random UUID is used
            // only when that is also null.
            if (theId != null)
                id = theId.toString();
        }

        if (id == null)
            id = Utils.getUUID();

        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stream(StreamingConnector connector, ProducerPackage producerPackage) throws Exception {
        try {
            connector.beforeStream(producerPackage);

            Object message = producerPackage.getMessage();

            if (message == null)
                return;

            String value = null;

            // Byte input is decoded with the platform default charset; the charencoding property
            // is not read here.
            if (message instanceof String)
                value = (String) message;
            else if (message instanceof byte[])
                value = new String((byte[]) message);
            else if (message instanceof ByteArrayOutputStream)
                value = new String(((ByteArrayOutputStream) message).toByteArray());
            else
                value = message.toString();

            // Empty messages write nothing, yet the finally block still calls endStream.
            if (Utils.isNothing(value))
                return;

            Document document = Document.parse(value);

            String id = getDocId(document, producerPackage.getFilter(), producerPackage.getUniqueId());

            // insertOrUpdateDocument overwrites any _id in the parsed document with this id.
            insertOrUpdateDocument(theCollectionToUpdate, document, id);
        } finally {
            connector.endStream(producerPackage);
        }
    }
}
