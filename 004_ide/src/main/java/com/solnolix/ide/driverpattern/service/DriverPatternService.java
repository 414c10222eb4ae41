package com.solnolix.ide.driverpattern.service;

import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.service.Service;
import com.solnolix.util.UpdateList;

/**
 * Service that is used to read and update driver patterns.
 */
public interface DriverPatternService extends Service {
    /**
     * Method persist
     * <p/>
     * Saves drivers to the persistent storage.
     *
     * @param drivers  drivers
     * @return populated list of drivers
     * @throws Exception in case of any error
     */
    UpdateList<DriverPattern> persist(final UpdateList<DriverPattern> drivers)
            throws Exception;

    /**
     * Method populate
     * <p/>
     * Loads list of drivers from the persistent storage.
     *
     * @return populated list of drivers
     * @throws Exception in case of any error
     */
    UpdateList<DriverPattern> populate() throws Exception;
}
