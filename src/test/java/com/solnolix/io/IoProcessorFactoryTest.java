package com.solnolix.io;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * How a connection's transport names its processor: a short name (any case; none is a local file)
 * or a class name, and every call gives a processor of its own, since processors keep the state
 * of their connection.
 */
class IoProcessorFactoryTest {
    @Test
    void transportNamesGiveNewProcessorsEachTime() {
        final IoProcessorFactory factory = IoProcessorFactory.instance();

        assertInstanceOf(FileProcessor.class, factory.getIoProcessor(null));
        assertInstanceOf(FtpsProcessor.class, factory.getIoProcessor("FTPS"));
        assertInstanceOf(MailProcessor.class, factory.getIoProcessor("email"));
        assertInstanceOf(MongoStreamingProcessor.class, factory.getIoProcessor(MongoStreamingProcessor.class.getName()));
        assertNotSame(factory.getIoProcessor(DirectProcessor.class.getName()),
                factory.getIoProcessor(DirectProcessor.class.getName()));
        assertNull(factory.getIoProcessor("com.solnolix.io.NoSuchProcessor"));
    }
}
