/*
 * Connects the streaming framework to Kafka. connect turns the parameter string and URL into one
 * Properties object that later feeds both the consumer and the producer, and it resolves SASL
 * credentials, serializer and deserializer class names, retry limits and CRUD header names into
 * fields. consume builds a fresh consumer for each call, polls until a record limit or the
 * empty-poll retry budget is reached, hands each value and its CRUD action to the connector,
 * commits, then closes. On the output side prepareToStream must run before stream, which turns
 * each package message into a string or byte record and sends it; disconnect flushes and closes
 * whatever is still open. The file-style operations either throw the not-supported error or report
 * nothing.
 */
package com.solnolix.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.BytesDeserializer;
import org.apache.kafka.common.serialization.BytesSerializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.FloatDeserializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.ShortDeserializer;
import org.apache.kafka.common.serialization.ShortSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Io processor for Kafka.
 * <p/>
 * Maps fileName parameter to topic.
 * <p/>
 * Here is the list of the properties that can be used to configure the processor:
 * queue.topic - name of the topic, required. Can be a comma separated list. If "group.id" is specified and topic is a wildcard it will be used to subscribe, for example "test-*".
 * regex.topic - if true then the topic will behave like regex, for example "test-.*"
 * group.id - consumer group id. If not specified then "regex.topic" and wildcard mechanism won't be used, the partitions of the topics are assigned directly.
 * bootstrap.servers - taken from the connection url.
 * client.id - set to the app name followed by the user or, if there is no user, the group id.
 * <p/>
 * #        Kafka serializer/deserializer:
 * <p/>
 * kafka.key.serializer - one of the: String, Array of bytes, Long, Integer, Short, Byte, Float, Double, Avro. Default String.
 * kafka.value.serializer - one of the: String, Array of bytes, Long, Integer, Short, Byte, Float, Double, Avro. Default String.
 * kafka.key.deserializer - one of the: String, Array of bytes, Long, Integer, Short, Byte, Float, Double, Avro, Avro record (requires schema). Default String.
 * kafka.value.deserializer - one of the: String, Array of bytes, Long, Integer, Short, Byte, Float, Double, Avro, Avro record (requires schema). Default String.
 * <p/>
 * #        Optional parameters:
 * <p/>
 * enable.auto.commit - true or false. Default is false, then offsets are committed after each poll unless no.commit is true.
 * no.commit - true or false, don't commit offsets. Default false.
 * auto.offset.reset - earliest, latest. Default earliest.
 * poll.duration - poll duration time in milliseconds (for example 1000). Default 1000 milliseconds.
 * max.records - max records to consume. Default is 1000000. The max rows of the streaming package take precedence if set.
 * max.poll.records - max records returned by a single poll. Default 1000.
 * consumer.retries - How many times to retry when nothing was returned from the topic. Default 2.
 * consumer.retry.minutes - how many minutes to retry when nothing was returned from the topic.
 * <p/>
 * #        CRUD operation (create, update, delete):
 * <p/>
 * no.consume - true or false, records are polled but not passed to the connector. Default false.
 * insert.with.op - true or false, adds debezium_cdc_op and debezium_cdc_timestamp (in nano seconds) to the JSON message
 * and passes it on as a create operation.
 * crud.header - comma separated header names with the crud operation or one of the predefined header names: debezium
 * <p/>
 * #        Timestamp/Date/Time formatting:
 * <p/>
 * date - date format, default yyyy-MM-dd.
 * time - time format, default HH:mm:ss.
 * datetime - timestamp format, default yyyy-MM-dd HH:mm:ss.
 * <p/>
 * #        SASL Authentication:
 * <p/>
 * If user and password are specified, SASL_SSL is used.
 * kafka.auth.template - scram (default) or plain.
 * <p/>
 * Additionally you can specify any kafka property.
 */
public class KafkaProcessor implements IoProcessor, StreamingProcessor {

    /**
     * Maps the display names accepted by kafka.key.deserializer and kafka.value.deserializer to
     * the Kafka deserializer class name and the Java type it yields; connect reads only the class
     * name.
     */
    public static Map<String, TypedKeyValue<String, Class<?>>> KAFKA_DESERIALIZERS = new HashMap<>();
    /**
     * Serializer counterpart of the deserializer table, looked up by kafka.key.serializer and
     * kafka.value.serializer; it has no "Avro record (requires schema)" entry.
     */
    public static Map<String, TypedKeyValue<String, Class<?>>> KAFKA_SERIALIZERS;
    /**
     * Maps a lowercased crud.header alias to the real header name; a value not found here is used
     * exactly as configured.
     */
    public static Map<String, String> CRUD_HEADER;
    /**
     * Single-letter action codes that getCrudAction returns and consume passes to
     * StreamingPackage.setCrudAction.
     */
    public final static String CRUD_ACTION_CREATE = "c";
    public final static String CRUD_ACTION_UPDATE = "u";
    public final static String CRUD_ACTION_DELETE = "d";
    /**
     * Lowercased header values accepted as CRUD actions, each mapped to one of the three codes; a
     * header value not listed yields no action.
     */
    private static Map<String, String> CRUD_ACTIONS;
    /**
     * JSON field names that consume adds to each string message when insert.with.op is true.
     */
    public static final String FIELD_DEBEZIUM_CDC_OP = "debezium_cdc_op";
    public static final String FIELD_DEBEZIUM_CDC_TIMESTAMP = "debezium_cdc_timestamp";
    public static final String NAME = "Kafka";
    public static final String KEY_DESERIALIZER_PROP = "kafka.key.deserializer";
    public static final String VALUE_DESERIALIZER_PROP = "kafka.value.deserializer";
    public static final String KEY_SERIALIZER_PROP = "kafka.key.serializer";
    public static final String VALUE_SERIALIZER_PROP = "kafka.value.serializer";
    public static final String TOPIC_PROP = "queue.topic";
    public static final String REGEX_TOPIC_PROP = "regex.topic";
    public static final String POLL_DURATION_PROP = "poll.duration";
    public static final String MAX_RECORDS_PROP = "max.records";
    public static final String NUMBER_OF_RETRIES_PROP = "consumer.retries";
    public static final String NUMBER_OF_MINUTES_TO_RETRY_PROP = "consumer.retry.minutes";
    public static final String NO_COMMIT_PROP = "no.commit";
    public static final String NO_CONSUME_PROP = "no.consume";
    public static final String CRUD_HEADER_PROP = "crud.header";
    public static final String INSERT_WITH_OP_PROP = "insert.with.op";
    public static final String AUTH_TEMPLATE_PROP = "kafka.auth.template";
    public static final String AUTH_SASL_MECHANIZM_PROP = "kafka.auth.sasl.mechanizm";

    /**
     * Defaults applied by connect when the matching property is missing or unparsable.
     */
    private final static int DEF_MAX_NUMBER_OF_RECORDS = 1000000;
    private final static int DEF_MAX_NUMBER_OF_RECORDS_TO_POLL = 1000;
    private final static long DEF_DURATION = 1000;
    private final static int DEF_RETRIES = 2;
    private final static String AUTO_OFFSET_RESET_DEF = "earliest";
    /**
     * JAAS login lines completed by String.format with the user first and the password second;
     * TEMPLATES selects one by kafka.auth.template.
     */
    private static final String SCRAM_JASS_TEMPLATE = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"%s\" password=\"%s\";";
    private static final String PLAIN_JASS_TEMPLATE = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";";
    private static final String SCRAM_SHA_256 = "SCRAM-SHA-256";
    private static final String PLAIN = "PLAIN";
    /**
     * Both tables are keyed case-insensitively by the kafka.auth.template value, so "SCRAM" and
     * "scram" pick the same JAAS line and mechanism.
     */
    private static final Map<String, String> TEMPLATES;
    private static final Map<String, String> MECHANIZM;

    /**
     * Built once in connect and passed unchanged to every consumer and producer created later, so
     * it carries both the consumer and the producer keys.
     */
    private Properties connectionProperties;
    /**
     * Non-null only while consume runs or if it was left open; disconnect closes it when still
     * set.
     */
    private Consumer<?, ?> consumer = null;
    /**
     * Created by prepareToStream and used by stream; disconnect flushes and closes it.
     */
    private Producer<?, ?> producer = null;
    private String topic = null;
    private String groupId = null;
    private boolean autoCommit = false;
    private boolean noCommit = false;
    private boolean noConsume = false;
    private boolean insertWithOp = false;
    private Duration duration = Duration.ofMillis(DEF_DURATION);
    /**
     * Stays -1 until connect replaces it with max.records or 1000000; consume uses it only when
     * the package has a negative max rows.
     */
    private int maxNumberOfRecords = -1;
    /**
     * True when the value serializer class is StringSerializer; getRecord then builds String
     * records instead of byte-array ones.
     */
    private boolean isStringSerializer = true;
    private int numberOfRetries = DEF_RETRIES;
    /**
     * -1 turns off the time-based retry limit; only a positive value is checked in doContinue.
     */
    private int minutesToRetry = -1;
    /**
     * After connect this holds comma-separated header names, with a known alias already replaced
     * by its real header name.
     */
    private String crudHeaderName = null;
    private String timeStampFormat = "yyyy-MM-dd HH:mm:ss";
    private String timeFormat = "HH:mm:ss";
    private String dateFormat = "yyyy-MM-dd";
    private boolean hasTimeStampFormat = false;
    private boolean hasTimeFormat = false;
    private boolean hasDateFormat = false;
    private boolean hasFormats = false;
    /**
     * Used only when insert.with.op is set, to parse string messages and re-serialize them after
     * the CDC fields are added.
     */
    private ObjectMapper mapper = new ObjectMapper();

    static {
        KAFKA_DESERIALIZERS.put("String", new TypedKeyValue<>(StringDeserializer.class.getName(), String.class));
        KAFKA_DESERIALIZERS.put("Array of bytes", new TypedKeyValue<>(ByteArrayDeserializer.class.getName(), byte[].class));
        KAFKA_DESERIALIZERS.put("Long", new TypedKeyValue<>(LongDeserializer.class.getName(), Long.class));
        KAFKA_DESERIALIZERS.put("Integer", new TypedKeyValue<>(IntegerDeserializer.class.getName(), Integer.class));
        KAFKA_DESERIALIZERS.put("Short", new TypedKeyValue<>(ShortDeserializer.class.getName(), Short.class));
        KAFKA_DESERIALIZERS.put("Byte", new TypedKeyValue<>(BytesDeserializer.class.getName(), Byte.class));
        KAFKA_DESERIALIZERS.put("Float", new TypedKeyValue<>(FloatDeserializer.class.getName(), Float.class));
        KAFKA_DESERIALIZERS.put("Double", new TypedKeyValue<>(DoubleDeserializer.class.getName(), Double.class));
        // Both Avro entries read raw bytes, so the value reaches the connector undecoded as a byte
        // array.
        KAFKA_DESERIALIZERS.put("Avro", new TypedKeyValue<>(ByteArrayDeserializer.class.getName(), byte[].class));
        KAFKA_DESERIALIZERS.put("Avro record (requires schema)", new TypedKeyValue<>(ByteArrayDeserializer.class.getName(), byte[].class));

        KAFKA_SERIALIZERS = new HashMap<>();
        KAFKA_SERIALIZERS.put("String", new TypedKeyValue<>(StringSerializer.class.getName(), String.class));
        KAFKA_SERIALIZERS.put("Array of bytes", new TypedKeyValue<>(ByteArraySerializer.class.getName(), byte[].class));
        KAFKA_SERIALIZERS.put("Long", new TypedKeyValue<>(LongSerializer.class.getName(), Long.class));
        KAFKA_SERIALIZERS.put("Integer", new TypedKeyValue<>(IntegerSerializer.class.getName(), Integer.class));
        KAFKA_SERIALIZERS.put("Short", new TypedKeyValue<>(ShortSerializer.class.getName(), Short.class));
        KAFKA_SERIALIZERS.put("Byte", new TypedKeyValue<>(BytesSerializer.class.getName(), Byte.class));
        KAFKA_SERIALIZERS.put("Float", new TypedKeyValue<>(FloatSerializer.class.getName(), Float.class));
        KAFKA_SERIALIZERS.put("Double", new TypedKeyValue<>(DoubleSerializer.class.getName(), Double.class));
        KAFKA_SERIALIZERS.put("Avro", new TypedKeyValue<>(ByteArraySerializer.class.getName(), byte[].class));

        CRUD_HEADER = new HashMap<>();
        // Lets crud.header=debezium, in any letter case, stand for the header name
        // __debezium-operation.
        CRUD_HEADER.put("debezium",  "__debezium-operation");

        CRUD_ACTIONS = new HashMap<>();
        // Full words, abbreviations and single letters all normalise to the same code, for example
        // "INS" lowercases to "ins" and gives c.
        CRUD_ACTIONS.put("create", CRUD_ACTION_CREATE);
        CRUD_ACTIONS.put("c", CRUD_ACTION_CREATE);
        CRUD_ACTIONS.put("insert", CRUD_ACTION_CREATE);
        CRUD_ACTIONS.put("ins", CRUD_ACTION_CREATE);
        CRUD_ACTIONS.put("i", CRUD_ACTION_CREATE);

        CRUD_ACTIONS.put("update", CRUD_ACTION_UPDATE);
        CRUD_ACTIONS.put("upd", CRUD_ACTION_UPDATE);
        CRUD_ACTIONS.put("u", CRUD_ACTION_UPDATE);
        CRUD_ACTIONS.put("edit", CRUD_ACTION_UPDATE);
        CRUD_ACTIONS.put("ed", CRUD_ACTION_UPDATE);
        CRUD_ACTIONS.put("e", CRUD_ACTION_UPDATE);

        CRUD_ACTIONS.put("delete", CRUD_ACTION_DELETE);
        CRUD_ACTIONS.put("del", CRUD_ACTION_DELETE);
        CRUD_ACTIONS.put("remove", CRUD_ACTION_DELETE);
        CRUD_ACTIONS.put("rem", CRUD_ACTION_DELETE);
        CRUD_ACTIONS.put("rm", CRUD_ACTION_DELETE);

        // Case-insensitive TreeMaps, unlike the HashMaps above, so no lowercasing is needed before
        // lookup.
        TEMPLATES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TEMPLATES.put("scram", SCRAM_JASS_TEMPLATE);
        TEMPLATES.put("plain", PLAIN_JASS_TEMPLATE);

        MECHANIZM = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        MECHANIZM.put("scram", SCRAM_SHA_256);
        MECHANIZM.put("plain", PLAIN);
    }

    /**
     * Must run before consume or prepareToStream, because it fills connectionProperties and every
     * field those methods read. It throws when no topic is configured, and by then the SASL and
     * client.id settings have already been written.
     */
    public void connect(String url, String user, String password,
                        boolean passiveMode, String params,
                        Object request) throws Exception {
        // Any Kafka setting passed in params reaches the clients unchanged, but the URL always
        // overrides bootstrap.servers.
        connectionProperties = Utils.getProperties(params);

        connectionProperties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, url);

        // SASL is configured only when both user and password are non-empty. The protocol is then
        // SASL_SSL, and kafka.auth.template, scram by default, picks both the JAAS line and the
        // mechanism: SCRAM-SHA-256 for scram, PLAIN for plain.
        if (!Utils.isNothing(user) && !Utils.isNothing(password)) {
            String jaasTemplate = "";
            String template = connectionProperties.getProperty(AUTH_TEMPLATE_PROP, "scram");

            jaasTemplate = TEMPLATES.get(template);

            String jaasCfg = String.format(jaasTemplate, user, password);

            connectionProperties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");

            String mechanizm = MECHANIZM.get(template);
            connectionProperties.put(SaslConfigs.SASL_MECHANISM, mechanizm);
            connectionProperties.put(SaslConfigs.SASL_JAAS_CONFIG, jaasCfg);
        }

        groupId = connectionProperties.getProperty(ConsumerConfig.GROUP_ID_CONFIG);

        // client.id is the app name with the user or group id appended directly, e.g. app "Etl"
        // with user "u1" gives "Etlu1", with no user but group "g1" gives "Etlg1", and with
        // neither gives "Etl".
        connectionProperties.put(CommonClientConfigs.CLIENT_ID_CONFIG,
                SystemConfig.instance().getAppName() +
                        (!Utils.isNothing(user) ? user : (!Utils.isNothing(groupId) ? groupId : "")));

        topic = connectionProperties.getProperty(TOPIC_PROP);

        // The topic is the default source for both consuming and producing; a package filter can
        // replace it per call.
        if (Utils.isNothing(topic))
            throw new Exception("Topic must be specified");

        groupId = connectionProperties.getProperty(ConsumerConfig.GROUP_ID_CONFIG);

        // Writes the effective value back, so the consumer starts from the earliest offset unless
        // params chose another reset policy.
        connectionProperties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, connectionProperties.getProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, AUTO_OFFSET_RESET_DEF));

        autoCommit = Utils.str2Bool(connectionProperties.getProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG), false);

        // no.consume still polls and commits, but hands nothing to the connector.
        noConsume = Utils.str2Bool(connectionProperties.getProperty(NO_CONSUME_PROP), false);
        noCommit = Utils.str2Bool(connectionProperties.getProperty(NO_COMMIT_PROP), false);
        insertWithOp = Utils.str2Bool(connectionProperties.getProperty(INSERT_WITH_OP_PROP), false);

        connectionProperties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, autoCommit ? "true" : "false");

        // The poll timeout is also one step of the empty-poll retry, so with defaults an empty
        // topic ends after about three one-second polls.
        duration = Duration.ofMillis(Utils.str2Long(connectionProperties.getProperty(POLL_DURATION_PROP), DEF_DURATION));
        maxNumberOfRecords = Utils.str2Integer(connectionProperties.getProperty(MAX_RECORDS_PROP), DEF_MAX_NUMBER_OF_RECORDS);

        // Retry settings feed doContinue; minutes stay -1, and so off, unless configured.
        numberOfRetries = Utils.str2Integer(connectionProperties.getProperty(NUMBER_OF_RETRIES_PROP), DEF_RETRIES);
        minutesToRetry = Utils.str2Integer(connectionProperties.getProperty(NUMBER_OF_MINUTES_TO_RETRY_PROP), -1);

        // Written back so the consumer returns at most 1000 records per poll unless params set
        // max.poll.records.
        int maxToPoll = Utils.str2Integer(connectionProperties.getProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG),
                DEF_MAX_NUMBER_OF_RECORDS_TO_POLL);
        connectionProperties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, Integer.toString(maxToPoll));

        //deserializers
        connectionProperties.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                KAFKA_DESERIALIZERS.get(connectionProperties.getProperty(KEY_DESERIALIZER_PROP, "String")).getKey());

        // Each display name, "String" by default, is replaced by the Kafka class name from the
        // table before the consumer sees it.
        connectionProperties.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                KAFKA_DESERIALIZERS.get(connectionProperties.getProperty(VALUE_DESERIALIZER_PROP, "String")).getKey());

        //crud
        crudHeaderName = connectionProperties.getProperty(CRUD_HEADER_PROP, null);
        // The alias lookup is lowercased, so "Debezium" becomes __debezium-operation, while a
        // custom list such as "op,action" is kept as given and split later in getCrudAction.
        if (!Utils.isNothing(crudHeaderName)) {
            String headerName = CRUD_HEADER.get(crudHeaderName.toLowerCase());
            if (!Utils.isNothing(headerName))
                crudHeaderName = headerName;
        }

        //formats
        dateFormat = connectionProperties.getProperty("date", "yyyy-MM-dd");
        // Each format defaults to the pattern shown when its property is absent; the flags record
        // whether a non-empty pattern is set.
        hasDateFormat = !Utils.isNothing(dateFormat);

        timeFormat = connectionProperties.getProperty("time", "HH:mm:ss");
        hasTimeFormat = !Utils.isNothing(timeFormat);

        timeStampFormat = connectionProperties.getProperty("datetime", "yyyy-MM-dd HH:mm:ss");
        hasTimeStampFormat = !Utils.isNothing(timeStampFormat);

        hasFormats = hasDateFormat || hasTimeFormat || hasTimeStampFormat;

        //serializers
        connectionProperties.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
                KAFKA_SERIALIZERS.get(connectionProperties.getProperty(KEY_SERIALIZER_PROP, "String")).getKey());

        // Producer serializers are resolved the same way as the deserializers, from display name
        // to class name, with "String" as the default.
        connectionProperties.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
                KAFKA_SERIALIZERS.get(connectionProperties.getProperty(VALUE_SERIALIZER_PROP, "String")).getKey());

        // Only the value serializer decides the record type; for example "Array of bytes" makes
        // this false, so getRecord sends byte arrays.
        isStringSerializer = connectionProperties.getProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName())
                .equals(StringSerializer.class.getName());
    }

    /**
     * Creates a producer from the same properties used for consumers; prepareToStream is its only
     * caller.
     */
    private KafkaProducer<?, ?> getProducer() throws Exception {
        return new KafkaProducer<>(connectionProperties);
    }

    /**
     * Builds a consumer for one consume call, reading from the package filter when it is non-empty
     * and otherwise from the configured topic. Without a group id it assigns every partition of
     * each listed topic directly; with one it subscribes by name list or by pattern. Any exception
     * closes the consumer before it is rethrown, so a failed setup leaves no open client.
     */
    private KafkaConsumer<?, ?> getConsumer(StreamingPackage streamingPackage) throws Exception {
        KafkaConsumer<?, ?> theConsumer = new KafkaConsumer<>(connectionProperties);
        try {

        String actualTopic = Utils.isNothing(streamingPackage.getFilter()) ? topic : streamingPackage.getFilter();
        if (Utils.isNothing(groupId)) {
            // Each name is looked up literally; regex.topic and wildcards are handled only in the
            // group branch below.
            String[] topics = Utils.splitWithCommaAndQuoteRemoveSpaces(actualTopic);
            List<TopicPartition> partitions = new ArrayList<>();
            for (String theTopic : topics) {
                List<PartitionInfo> partitionInfos = theConsumer.partitionsFor(theTopic);
                // A topic whose partition lookup returns null adds nothing, so an unknown name is
                // skipped rather than failing the assignment.
                if (partitionInfos != null) {
                    for (PartitionInfo partition : partitionInfos)
                        partitions.add(new TopicPartition(partition.topic(), partition.partition()));
                }
            }
            theConsumer.assign(partitions);
        } else {
            // With a group id, a plain name or comma separated list subscribes to those topics.
            // When regex.topic is true or the name is a wildcard, the whole string, commas
            // included, is compiled as one Java regex instead of being split. A wildcard is
            // converted to a regex first.
            boolean regexTopic = Utils.str2Bool(connectionProperties.getProperty(REGEX_TOPIC_PROP), false);
            if (!regexTopic && !FileUtils.isWildCard(actualTopic))
                theConsumer.subscribe(Arrays.asList(Utils.splitWithCommaAndQuoteRemoveSpaces(actualTopic)));
            else
                theConsumer.subscribe(Pattern.compile(regexTopic ? actualTopic : wildcardToRegex(actualTopic)));
        }
        } catch (Exception e) {
            // Closing here is needed because the caller never receives this consumer when setup
            // fails.
            theConsumer.close();
            throw e;
        }

        return theConsumer;
    }

    /**
     * Converts a wildcard character by character: * becomes .*, ? becomes a single dot, and every
     * other character is quoted on its own so dots and other regex symbols match literally. For
     * example "t.?" yields \Qt\E\Q.\E followed by a dot.
     */
    private static String wildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    /**
     * Returns null: this processor declares no wildcard algorithm of its own.
     */
    public String getWildcardAlgorithm() {
        return null;
    }

    /**
     * Reads through get(fromFolder, filename), which in this class throws the not-supported error,
     * so as written that exception leaves the method. The finally block closes any stream and,
     * only when the target put wants to continue, replaces that flag with done().
     */
    public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder,
                       String filename, String toFilename) throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {

            in = get(fromFolder, filename);

            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);

        } finally {
            if (in != null) in.close();
            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Kafka records cannot be deleted through this processor; the not-supported message is thrown.
     */
    public boolean delete(String folder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Flushing before close pushes records that stream handed to send but that are not yet sent.
     * Nulling both fields makes a second call do nothing.
     */
    public void disconnect() {
        if (consumer != null) {
            consumer.close();
            consumer = null;
        }

        if (producer != null) {
            producer.flush();
            producer.close();
            producer = null;
        }

    }

    /**
     * Returns true, so copy, get and move never turn a successful transfer into a stop.
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Does nothing; this processor has no output to dump.
     */
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
    }

    /**
     * Same flow as copy, but the target keeps the source filename, and a null stream returns a
     * fresh non-continuing status.
     */
    public IoStatus get(IoProcessor client, String fromFolder,
                       String toFolder, String filename) throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return new IoStatus(false);

            ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null) in.close();
            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Checks each configured header name in order and, within it, each header value in arrival
     * order; the first value whose lowercase form is a known alias wins. Example: crud.header=op
     * with a header op=UPDATE gives u. Returns null when there are no headers, no configured name,
     * or no recognised value; header bytes are decoded with the platform charset.
     */
    private String getCrudAction(Headers headers) {
        if (headers == null || crudHeaderName == null)
            return null;

        // The limit -1 keeps trailing empty tokens, and each token is trimmed before lookup, so
        // "op, action" checks op and then action.
        String[] tokens = crudHeaderName.split(",", -1);
        for (String token: tokens) {
            Iterable<Header> theHeaders = headers.headers(token.trim());
            if (theHeaders != null) {
                for (Header header : theHeaders) {
                    String value = header.value() != null ? new String(header.value()) : null;
                    if (value != null) {
                        String action = CRUD_ACTIONS.get(value.toLowerCase());
                        if (action != null)
                            return action;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decides whether an empty poll is retried. With both limits positive both must hold, with one
     * only that one is checked, and with neither the first empty poll stops. With the defaults of
     * 2 retries and minutes off, empty polls at retries 0 and 1 continue and the third consecutive
     * empty poll stops. Elapsed time is the minute difference that Utils.getDateDiff reports since
     * startDate.
     */
    private boolean doContinue(int retries, Date startDate){
        if (numberOfRetries > 0 && minutesToRetry > 0){
            //check both conditions
            return retries < numberOfRetries &&
                    Utils.getDateDiff(new Date(), startDate, Calendar.MINUTE) < minutesToRetry;
        } else if (numberOfRetries > 0)
            //check retries
            return retries < numberOfRetries;
        else if (minutesToRetry > 0)
            //check minutes
            return Utils.getDateDiff(new Date(), startDate, Calendar.MINUTE) < minutesToRetry;
        else
            return false;
    }

    /**
     * Runs one consume session on a new consumer and returns true if any record was polled, even
     * when no.consume kept the records from the connector. The connector stream is closed in every
     * case, including when an exception is thrown.
     */
    public boolean consume(StreamingConnector connector, StreamingPackage streamingPackage) throws Exception {

        int numberOfRecords = 0;
        consumer = getConsumer(streamingPackage);

        if (consumer != null) {
            try {
                boolean stop = false;
                numberOfRecords = 0;
                AtomicLong row = new AtomicLong(0L);
                // The package max rows wins when it is zero or more; a limit of zero means no
                // limit because of the toCompare > 0 check. The limit is checked per batch, so
                // with max.records 500 and 1000 records in the first poll all 1000 are delivered
                // and the loop then stops.
                int toCompare = streamingPackage.getMaxRows() >= 0 ? streamingPackage.getMaxRows() : maxNumberOfRecords;
                int retries = 0;
                Date startDate = new Date();

                while (!stop) {
                    // Checked once per loop, so an interrupt is noticed within one poll duration;
                    // the finally block still closes the consumer.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException(EtlResource.INTERRUPTED_MSG.getValue());

                    ConsumerRecords<?, ?> records = consumer.poll(duration);

                    // An empty poll consumes retry budget and skips the commit, since nothing new
                    // was read.
                    if (records == null || records.isEmpty()) {
                        if (doContinue(retries, startDate))
                            retries += 1;
                        else
                            stop = true;

                        continue;
                    }

                    // Any data resets both counters, so the retry limits count consecutive empty
                    // polls and time since the last data, not the total.
                    retries = 0;
                    startDate = new Date();

                    numberOfRecords += records.count();

                    // stop is decided before delivery, so the current batch is always passed on in
                    // full before the loop ends.
                    stop = toCompare > 0 ? numberOfRecords >= toCompare : false;

                    if (!noConsume) {
                        for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                            final ConsumerRecord<?, ?> record = (ConsumerRecord<?, ?>) iterator.next();

                            // A record with a null value passes its key instead, so the connector
                            // receives null only when both are null.
                            Object value = record.value();

                            if (value == null)
                                value = record.key();

                            String op = getCrudAction(record.headers());

                            // Only String values are rewritten: the JSON is parsed, the header
                            // action (possibly null) and System.nanoTime are added, and the record
                            // is then reported as a create with the enriched JSON as its value.
                            if (insertWithOp && (value instanceof String)) {
                                JsonNode node = mapper.readTree(value.toString());
                                ((ObjectNode) node).put(FIELD_DEBEZIUM_CDC_OP, op);
                                ((ObjectNode) node).put(FIELD_DEBEZIUM_CDC_TIMESTAMP, System.nanoTime());

                                op = CRUD_ACTION_CREATE;
                                value = node.toString();
                            }

                            // Set for each record, so a record without a recognised header clears
                            // the action left by the previous one.
                            streamingPackage.setCrudAction(op);

                            // The row counter is passed before it is incremented, so the first
                            // record of the session is row 0.
                            connector.consume(streamingPackage, value, row);
                            row.incrementAndGet();
                        }
                    }

                    // Commits after every non-empty poll, including under no.consume, unless Kafka
                    // auto-commit or no.commit is on.
                    if (!autoCommit && !noCommit)
                        consumer.commitSync();
                }
            } finally {
                // The consumer field is cleared so that disconnect does not close it a second
                // time.
                consumer.close();
                consumer = null;
                connector.closeStream(streamingPackage);
            }
        }

        return numberOfRecords > 0;
    }

    /**
     * Builds a value-only record with no key, addressed to the package filter when it is non-null
     * and otherwise to the configured topic. With the string serializer every message becomes a
     * String, with byte arrays and buffers decoded in the platform charset; otherwise every
     * message becomes a byte array. A null message gives null, which stream skips.
     */
    @SuppressWarnings("unchecked")
    private ProducerRecord getRecord(ProducerPackage producerPackage) {
        Object message = producerPackage.getMessage();

        if (message == null)
            return null;

        String actualTopic = producerPackage.getFilter() != null ? producerPackage.getFilter() : topic;
        if (isStringSerializer) {
            if (message instanceof String)
                return new ProducerRecord(actualTopic, (String) message);
            else if (message instanceof byte[])
                return new ProducerRecord(actualTopic, new String((byte[]) message));
            else if (message instanceof ByteArrayOutputStream)
                return new ProducerRecord(actualTopic, new String(((ByteArrayOutputStream) message).toByteArray()));
            else
                return new ProducerRecord(actualTopic, message.toString());
        } else {
            // Strings and toString results are encoded with the platform charset; byte arrays pass
            // through as they are.
            if (message instanceof String)
                return new ProducerRecord(actualTopic, ((String) message).getBytes());
            else if (message instanceof byte[])
                return new ProducerRecord(actualTopic, (byte[]) message);
            else if (message instanceof ByteArrayOutputStream)
                return new ProducerRecord(actualTopic, ((ByteArrayOutputStream) message).toByteArray());
            else
                return new ProducerRecord(actualTopic, message.toString().getBytes());
        }
    }

    /**
     * Must be called after connect and before stream, which relies on this producer being set.
     */
    public void prepareToStream() throws Exception {
        producer = getProducer();
    }

    /**
     * send is not awaited, so delivery errors may surface only later or at the flush in
     * disconnect; endStream runs even when beforeStream or send throws.
     */
    public void stream(StreamingConnector connector, ProducerPackage producerPackage) throws Exception {
        try {
            connector.beforeStream(producerPackage);

            ProducerRecord record = getRecord(producerPackage);

            if (record != null)
                producer.send(record);
        } finally {
            connector.endStream(producerPackage);
        }
    }

    /**
     * Kafka offers no file reads; callers such as copy, get and move get the not-supported
     * exception from here.
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns false: pulling into a local folder is not done by this processor.
     */
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Ignores every argument and lists one entry named after the configured topic; before connect
     * that name is null.
     */
    public List<FileResource> getList(String folder, String filename,
            boolean includeFolders, int maxFiles) throws Exception {
        List<FileResource> list = new ArrayList<FileResource>();

        FileResource file = new FileResource();
        file.setName(topic);

        list.add(file);

        return list;
    }

    public String getName() {
        return NAME;
    }

    /**
     * Returns an empty in-memory buffer; getRecord accepts a ByteArrayOutputStream message and
     * sends its bytes.
     */
    public OutputStream getOutputStream(String fileName) throws Exception {
        return new ByteArrayOutputStream();
    }

    /**
     * Classpath location of the property wizard definition for this processor.
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/kafka.xml";
    }

    /**
     * Returns a new, unconnected instance with the proxy arguments ignored; connect must still be
     * called on it.
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new KafkaProcessor();
    }

    public boolean isFileSystem() {
        return false;
    }

    public boolean isTruncateUrl() {
        return true;
    }

    public boolean mkDir(String folder) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Put is followed by delete, which throws here, so a move never reports success; the stream is
     * closed in every case.
     */
    public boolean move(IoProcessor processor, String fromFolder, String toFolder,
            String filename, String toFilename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {

            in = get(fromFolder, filename);

            if (in == null)
                return false;

            ret = processor.put(toFolder, toFilename, in).isContinue();
            ret = ret && delete(fromFolder, filename);

        } finally {
            if (in != null) in.close();
            if (ret) ret = done();
        }

        return ret;
    }

    /**
     * Reads from the client and writes through this processor's put, which throws the
     * not-supported error, so the client stream is closed and that exception propagates.
     */
    public boolean put(IoProcessor client, String fromFolder, String toFolder,
                      String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = client.get(fromFolder, filename);

            if (in == null)
                return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null) in.close();
            if (ret) ret = client.done();
        }

        return ret;
    }

    /**
     * Kafka output goes through stream instead; this file-style put is unsupported.
     */
    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns false without writing anything.
     */
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    public int rank() {
        return 12;
    }

    /**
     * Topics cannot be renamed through this processor.
     */
    public boolean rename(String fromFolder, String toFolder, String filename,
            String toFilename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean supportsCdata() {
        return false;
    }

    public boolean supportsFiles() {
        return false;
    }

    public boolean isDirect() {
        return false;
    }

    public InputStream get(Object cData) {
        return null;
    }

    public boolean forceFileExtension() {
        return false;
    }

    public String getActualName(String name) {
        return null;
    }

    public boolean isApi() {
        return false;
    }

    /**
     * Objects are handled one at a time.
     */
    public int maxObjectsInBatch() {
        return 1;
    }

    /**
     * Batch deletion is not supported, matching delete.
     */
    public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Tells callers to use consume and stream rather than the file operations.
     */
    public boolean isStreamingProcessor() {
        return true;
    }

    public String appendPrefix() {
        return null;
    }

    public boolean preserveUrl() {
        return false;
    }
}
