package com.solnolix.ide.plugin.drivermanager.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.loader.LocalUnitLoader;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.driverpattern.DriverPatternUnit;
import com.solnolix.ide.driverpattern.service.DriverPatternService;
import com.solnolix.ide.plugin.drivermanager.model.DriverManagerModel;
import com.solnolix.ide.plugin.drivermanager.resource.DriverManagerResource;
import com.solnolix.ide.plugin.drivermanager.view.DriverManager;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Null;
import com.solnolix.util.UpdateList;

/**
 * Driver Manager Controller.
 * <p/>
 */
public class DriverManagerControllerAdapter extends
        ControlPanelControllerAdapter {
    /* location of the file with the control model */
    private static final String CONTROL_MODEL_FILE = "com/solnolix/ide/plugin/drivermanager/config/driver_manager.xml";

    /**
     * Name of the save drivers command.
     */
    public static final String SAVE_DRIVERS_CMD = "savedrivers";

    /**
     * Name of the add driver command.
     */
    public static final String ADD_DRIVER_CMD = "adddriver";

    /**
     * Name of the delete driver command.
     */
    public static final String DEL_DRIVER_CMD = "deldriver";

    /**
     * Name of the refresh drivers command.
     */
    public static final String REFRESH_DRIVERS_CMD = "refreshdrivers";

    /**
     * A ControlGroup group that provides a template for the new driver.
     */
    private ControlGroup _group = null;

    /**
     * A driver manager window.
     */
    private DriverManager _driverManager;

    /**
     * Flag indicating if a different driver is selected.
     */
    private boolean _isChanging = false;

    /**
     * A list of all available drivers.
     */
    private UpdateList<DriverPattern> _drivers;

    /**
     * _drivers must stay index-aligned with the model's control groups. Entry i describes group i,
     * and convertForStorage relies on this.
     */
    @ViewAction(name = ADD_DRIVER_CMD)
    public boolean addDriver(Controller controller, Object source,
                             String attribute) {
        // remember index of the currently selected driver
        int idx = getModel().getControlGroups().getSelectedIndex();
        // Clone template group, set default key and add new group to the model
        ControlGroup group = _group.clone();
        // Each group needs its own key, because control names are built as group key plus
        // attribute name.
        group.setDefaultKey();
        getModel().addControlGroup(group);

        // maintain _drivers list
        _drivers.add(getDriverPattern(group));

        // if the model is empty before new group was added then select
        // the first group.
        //
        if (idx < 0) {
            // A negative index means nothing was selected, so the model was empty and group 0 is
            // the one just added.
            updateView(controller, getModel().getControlGroups().get(0));
        }

        // update UI
        _driverManager.updateUi();

        return true;
    }

    /**
     * Convert the value entered by the user to the storage friendly format,
     * in this case we only need to update _drivers.
     */
    @Override
    public Object convertForStorage(Controller controller, String controlName, Object value) {

        // Skipped while _isChanging is set, so values pushed into the controls by populate or
        // selectGroup are not written back or mark _drivers dirty. Only attribute controls are
        // mirrored.
        if (!_isChanging && getAttributes().containsKey(controlName)) {
            int idx = getModel().getControlGroups().getSelectedIndex();
            ControlGroup group = getModel().getControlGroups().get(idx);
            DriverPattern driver = _drivers.get(idx);
            // Control names are the group key followed by the attribute. For example, with key
            // "k1", "k1url" becomes "url".
            driver.populate(controlName.
                    substring(group.getKey().length()), value);
            _drivers.setDirty(true);
            _driverManager.updateUi();
        }

        return value;
    }

    /**
     * Only asks for confirmation. The removal happens in deleteDriver.
     */
    @ViewAction(name = DEL_DRIVER_CMD)
    public boolean delDriver(Controller controller, Object source,
                             String attribute) {
        _driverManager.confirmDeleteDriver(controller, getModel()
                .getSelectControlGroup());
        return true;
    }

    public void deleteDriver(Controller controller, ControlGroup group) {
        // Read the selected index before the group is removed, because afterwards it may point at
        // a different group.
        _drivers.remove(getModel().getControlGroups().getSelectedIndex());

        getModel().removeControlGroup(group);

        // show the group that is selected after the removal, if any
        int idx = getModel().getControlGroups().getSelectedIndex();
        ControlGroup selGroup = null;
        if (idx >= 0) {
            selGroup = getModel().getControlGroups().get(idx);
        }

        // selGroup is null when the last driver was deleted.
        updateView(controller, selGroup);

        _driverManager.updateUi();
    }

    private DriverPattern getDriverPattern(ControlGroup group) {
        DriverPattern driver = new DriverPattern();

        driver.setName(group.getName());

        // move info from the model to the driver object
        for (String attr : driver.getAttributes().keySet()) {
            Object value = getModel().getValue(group.getKey() + attr);

            // Null placeholders become a real null on the driver.
            if (value instanceof Null) value = null;

            driver.setAttributeValue(attr, value);
        }

        return driver;
    }

    private DriverPatternUnit getDriverPatternUnit(Controller controller) {
        // loader of the units stored in the local storage
        LocalUnitLoader localLoader = (LocalUnitLoader) StorageManager
                .instance().getProperty(LocalUnitLoader.class.getName());

        return (DriverPatternUnit) localLoader
                .getUnit(DriverPattern.class);
    }

    private UpdateList<DriverPattern> getDrivers(Controller controller)
            throws Exception {
        // get a driver unit which contains the drivers stored locally
        DriverPatternUnit unit = getDriverPatternUnit(controller);

        // Edits go to the list returned here. The unit only receives a list again when save calls
        // setDrivers.
        return (UpdateList<DriverPattern>) ClassUtils.clone(unit
                .getDrivers());
    }

    /**
     * Do we have driver groups or not?
     *
     * @return true if we have driver groups, false otherwise
     */
    public boolean hasItems() {
        // The group list may be null before a model is set.
        return getModel().getControlGroups() != null
                && getModel().getControlGroups().size() > 0;
    }

    @Override
    public void init(View view) {
        super.init(view);
        // Baseline after super.init, so isDirty reports only edits made once the view is set up.
        _drivers.baseline();
        _driverManager.updateUi();
    }

    public boolean isDirty() {
        return _drivers.isDirty();
    }

    @Override
    public void populate(Controller controller) throws Exception {
        XmlControlParser parser = new XmlControlParser();
        XmlParserParams params = new XmlParserParams(CONTROL_MODEL_FILE);
        ControlModel model = populate(parser, params);


        // remember _group information
        if (_group == null) {
            // The template group is taken from the first group of the XML model only once. Later
            // calls, such as refresh, reuse it.
            _group = model.getControlGroups().get(0).clone();
        }

        // Replaces the model just parsed with one holding one group per stored driver.
        populate(getDrivers(controller));
    }

    /**
     * Populate control model from a list of drivers.
     */
    private void populate(UpdateList<DriverPattern> drivers) {
        _drivers = drivers;
        // if we have no drivers then add an empty one
        if (_drivers.size() == 0) {
            DriverPattern driver = new DriverPattern();
            driver.setName("New Driver");
            _drivers.add(driver);
        }

        // set baseline so the empty driver added above is not marked as dirty
        _drivers.baseline();

        // populate model from the list of the drivers
        DriverManagerModel model = new DriverManagerModel();
        // Extensions stay off during the bulk fill. The finally block turns them back on and
        // clears _isChanging even if filling throws.
        model.setDisableExtensions(true);
        try {
            _isChanging = true;
            // Groups are added in list order, which keeps them index-aligned with _drivers.
            for (DriverPattern driverPattern : _drivers) {
                ControlGroup group = _group.clone();
                group.setDefaultKey();
                group.setName(driverPattern.getName());
                model.addControlGroup(group);
                for (String attr : driverPattern.getAttributes().keySet()) {
                    model.setValue(
                            group.getKey() + attr,
                            driverPattern.getAttributeValue(attr));
                }
            }

            // select the first element in the list
            model.getControlGroups().setSelectedIndex(0);
        } finally {
            _isChanging = false;
            model.setDisableExtensions(false);
        }
        // the model is done, the model can be "baseline-ed" now. It will be
        // marked as dirty only if one of the driver attributes will be
        // modified
        model.baseline();
        // set new model
        setModel(model);
    }

    /**
     * Note that this method is public and with @ViewAction annotation
     * This is a mechanism of registering controller method so it can be called
     * using action name (refreshdrivers)
     *
     * @param controller controller instance
     * @param source     object that requested the action
     * @param command    action name
     */
    @ViewAction(name = REFRESH_DRIVERS_CMD)
    public boolean refresh(Controller controller, Object source, String command) {
        try {
            // local storage case
            getDriverPatternUnit(controller).startLoad();
            // Order matters: free the current view, rebuild the model from storage, then init the
            // view again with the new model.
            free(controller.getMasterView());
            populate(controller);
            init(controller.getMasterView());
        } catch (Exception ex) {
            // handle errors
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    DriverManagerResource.ERROR_REFRESHING_DRIVERS.getValue(), ex);
        }

        return true;
    }

    /**
     * This method is called when the user clicks on the "save" button.
     *
     * @param controller - controller instance
     * @param source     - object that requested the action
     * @param command    - action name
     */
    @SuppressWarnings("unchecked")
    @ViewAction(name = SAVE_DRIVERS_CMD)
    public boolean save(Controller controller, Object source, String command) {

        // Nothing has changed since the last baseline, so there is nothing to persist.
        if (!_drivers.isDirty()) {
            return true;
        }

        UpdateList<DriverPattern> drivers = null;
        DriverPatternUnit unit = getDriverPatternUnit(controller);

        // The driver intercepter fills metadata, url and jdbc into the controls only, so the
        // drivers take them over from the model here.
        for (int i = 0; i < _drivers.size(); i++) {
            final String key = getModel().getControlGroups().get(i).getKey();

            for (String attr : new String[]{DriverPattern.METADATA_DRIVER, DriverPattern.URL_FORMAT, DriverPattern.JDBC_DRIVER}) {
                final Object value = getModel().getValue(key + attr);

                _drivers.get(i).setAttributeValue(attr, value instanceof Null ? null : value);
            }
        }

        try {
            DriverPatternService service = ServiceFactory
                    .getService(DriverPatternService.class);

            // persist may return a different list. That list is baselined, handed to the unit and
            // becomes _drivers.
            drivers = service.persist(_drivers);
            drivers.baseline();
            unit.setDrivers(drivers);
            if (_drivers != drivers) {
                _drivers = drivers;
            }
        } catch (Exception ex) {
            // handle errors
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    DriverManagerResource.ERROR_PERSISTING_DRIVERS.getValue(), ex);

            // The failure is reported. _drivers stays dirty when persist throws, so saving can be
            // retried.
            return true;
        }

        _driverManager.updateUi();

        return true;
    }

    @Override
    @ViewAction(name = DriverManagerModel.DRIVER_MANAGER_GROUPS)
    public boolean selectGroup(Controller controller, Object source,
                               String property) {
        // Selecting a group loads its values into the controls. The flag keeps convertForStorage
        // from treating that as user edits, and finally always resets it.
        _isChanging = true;

        try {
            return super.selectGroup(controller, source, property);
        } finally {
            _isChanging = false;
        }
    }

    /**
     * Must be set before init, addDriver or convertForStorage run, since they call it without a
     * null check.
     */
    public void setDriverManager(DriverManager value) {
        _driverManager = value;
    }
}
