package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.Test;

/**
 * Messages on a Kafka topic (an in-process KRaft broker in the test) through the KafkaProcessor
 * transport: each record is sent as a JSON message and the topic is streamed back.
 */
class KafkaProcessorTest {
    @Test
    void recordsAreSentToTopicAndConsumedBack() throws Exception {
        // one broker: the offsets topic gets one replica, and consumer groups join at once
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1").setConfigProp("offsets.topic.num.partitions", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build()) {
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.KafkaProcessor",
                    cluster.bootstrapServers(), IoScenarios.JSON);
            remote.setParams("queue.topic=people;group.id=etl");
            IoScenarios.roundTrip("kafkaio", remote);
        }
    }
}
