package com.solnolix.ide.plugin.drivermanager.view;

import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.mvc.controller.Controller;

public interface DriverManager extends IdePanel {

    /**
     * Confirmation step for deleting a driver, given the controller and the driver's control group.
     */
    public void confirmDeleteDriver(Controller controller,
                                    ControlGroup driver);
}
