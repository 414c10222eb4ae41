/*
 * Writes one driver pattern through the database-backed service and reads it back with its class
 * path intact. It then removes the pattern and checks that the store is empty. The work runs
 * inside a SystemDatabase set up from a class-path SQL script and closed by try-with-resources.
 */
package com.solnolix.ide.driverpattern.service;

import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.security.SystemDatabase;
import com.solnolix.util.UpdateArrayList;
import com.solnolix.util.UpdateList;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Driver patterns kept in the "system" database instead of drivers.xml.
 */
class DriverPatternServiceDbImplTest {

    @Test
    void patternsAreWrittenWithTheirClassPathAndDeletedAgain() throws Exception {
        try (SystemDatabase db = new SystemDatabase("ide_driver_patterns_test",
                "com/solnolix/ide/driverpattern/sql/drivers.sql")) {
            final DriverPatternServiceDbImpl service = new DriverPatternServiceDbImpl();
            final UpdateList<DriverPattern> drivers = new UpdateArrayList<>();
            final DriverPattern driver = new DriverPattern();
            driver.setName("Warehouse");
            driver.setUrl("jdbc:postgresql://<host>:<port>/<database>");
            // Two entries joined by a semicolon must come back as the same single string.
            driver.setClassPath("postgresql.jar;extra.jar");
            drivers.add(driver);
            service.persist(drivers);

            final UpdateList<DriverPattern> read = service.populate();

            assertEquals(1, read.size());
            assertEquals("Warehouse", read.get(0).getName());
            assertEquals("postgresql.jar;extra.jar", read.get(0).getClassPath());

            // The read list is baselined before the removal, and persisting it after remove(0) is
            // what leaves populate() with no patterns.
            read.baseline();
            read.remove(0);
            service.persist(read);

            assertEquals(0, service.populate().size());
        }
    }
}
