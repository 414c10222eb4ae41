package com.solnolix.ide.driverpattern;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.driverpattern.service.DriverPatternService;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.resource.Resource;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.UpdateList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Unit which loads driver pattern definitions.
 */
public class DriverPatternUnit extends Unit<DriverPattern> {
    /**
     * Both lists are replaced together by setDrivers; _select pairs each pattern with its name.
     */
    private UpdateList<DriverPattern> _drivers;
    private List<KeyValue> _select;

    private PropertyChangeSupport _propertyChangeSupport =
            new PropertyChangeSupport(this);

    /**
     * Constructor
     * <p/>
     * Creates driver pattern unit object.
     */
    public DriverPatternUnit() {
        setObjClass(DriverPattern.class);
        setSingleton(false);
    }

    /**
     * {@InheritDoc}
     */
    public void add(String name, Object value) {
        //DO NOTHING
    }

    /**
     * Method addPropertyChangeListener
     * <p/>
     * Adds property change listener to this object.
     *
     * @param listener a property change listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * {@InheritDoc}
     */
    public void addWithoutLicense(String name, Object value) {
        //DO NOTHING
    }

    /**
     * {@InheritDoc}
     */
    public boolean allowLoadAll() {
        return false;
    }

    /**
     * {@InheritDoc}
     */
    public boolean canBeLoadedAgain() {
        return true;
    }

    /**
     * {@InheritDoc}
     */
    public void finishLoad(UnitLoader unitLoader) {
        //DO NOTHING
    }

    /**
     * Method free
     * <p/>
     * Clears the drivers and notifies listeners.
     */
    public void free() {
        // The lists are cleared in place, so callers that kept the lists from getDrivers or
        // getSelect also see them empty.
        if (_drivers != null)
            _drivers.clear();
        if (_select != null)
            _select.clear();

        // The event is fired even when nothing was loaded. Its old value is null and its new value
        // is this unit.
        propertyChange(new PropertyChangeEvent(this, "drivers", null, this));
    }

    /**
     * Method getDrivers
     * <p/>
     * Gets list of drivers.
     *
     * @return list of drivers
     */
    public UpdateList<DriverPattern> getDrivers() {
        return _drivers;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public List<DriverPattern> getList() {
        return _drivers;
    }

    /**
     * Method getSelect
     * <p/>
     * Gets list of driver / driver name pairs.
     *
     * @return list of driver / driver name pairs
     */
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public boolean loadsConfigurableExtensions() {
        return false;
    }

    /**
     * Method propertyChange
     * <p/>
     * Passes the event to all registered listeners.
     *
     * @param propertyChangeEvent the event
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Each listener is called directly on the caller's thread.
        PropertyChangeListener[] listeners = _propertyChangeSupport.getPropertyChangeListeners();

        for (PropertyChangeListener listener : listeners)
            listener.propertyChange(propertyChangeEvent);
    }

    /**
     * Method removePropertyChangeListener
     * <p/>
     * Removes specific property change listener attached to this object.
     *
     * @param listener a property change listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Method setDrivers
     * <p/>
     * Sets list of drivers.
     *
     * @param drivers new list of drivers
     */
    public void setDrivers(UpdateList<DriverPattern> drivers) {
        this._drivers = drivers;

        // The previous select list is emptied before it is replaced, so anyone still holding it
        // sees no entries.
        if (_select != null)
            _select.clear();

        _select = new ArrayList<KeyValue>();

        // A null driver list leaves an empty select list rather than null.
        if (_drivers != null) {
            for (DriverPattern driver : _drivers) {
                // The key is the pattern itself and the value is its name, which may be null.
                _select.add(new KeyValue(driver, driver.getName()));

                //add drivers' classes to the class path
                try {
                    // Entries are separated by ";". A failure for one pattern is logged and the
                    // remaining patterns are still processed.
                    ClassUtils.addToClassPath(driver.getClassPath(), ";");
                } catch (Exception ex) {
                    DefaultExceptionHandler.instance().logException(3, getClass(),
                            Resource.ERROR_ADDING_CLASSPATH.getValue(), ex);
                }
            }
        }

        propertyChange(new PropertyChangeEvent(this, "drivers", null, this));
    }

    /**
     * {@InheritDoc}
     */
    public boolean startLoad() {
        // A failure while loading from the service is only logged and leaves the current drivers
        // in place.
        try {
            //load drivers from the persistent storage
            UpdateList<DriverPattern> list = ServiceFactory
                    .getService(DriverPatternService.class).populate();

            setDrivers(list);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, getClass(),
                    IdeResource.ERROR_CREATING_PLUGIN.getValue(),
                    ex);
        }

        // Always reports false, whether or not loading succeeded.
        return false;
    }
}
