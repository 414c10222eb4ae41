/*
 * Drives the login dialog. The dialog supplies the credentials model at construction, and the
 * login view action passes it to the security service and keeps the returned security model. The
 * action then either shows a message in the dialog or closes it.
 */
package com.solnolix.ide.security.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.security.view.LoginDialog;
import com.solnolix.license.LicenseManager;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.security.SecurityCredentials;
import com.solnolix.security.SecurityModel;
import com.solnolix.security.resource.SecurityResource;
import com.solnolix.security.service.SecurityService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.Utils;

public class DefaultLoginControllerAdapter extends ControllerAdapterImpl {
    public final static String LOGIN_CMD = "tolsverselogincmd";

    private final LoginDialog<?> _dialog;
    private final SecurityCredentials _model;
    /**
     * Null until a login is attempted, then the latest result from the service, including one that
     * carries only an error message; a thrown exception leaves the previous value.
     */
    private SecurityModel _securityModel;

    public DefaultLoginControllerAdapter(LoginDialog<?> dialog) {
        _dialog = dialog;
        _model = _dialog.initCredentials();
        _securityModel = null;
    }

    public Model getModel() {
        return _model;
    }

    public SecurityModel getSecurityModel() {
        return _securityModel;
    }

    @ViewAction(name = LOGIN_CMD)
    public boolean login(Controller controller,
                         Object source,
                         String attributeName) {

        // Clears any message left from a previous attempt.
        _dialog.showMessage("");

        try {
            SecurityService<SecurityCredentials> service = (SecurityService<SecurityCredentials>) ServiceFactory.getService(SecurityService.class);

            _securityModel = service.login(_model);

            if (_securityModel != null) {
                String message = _securityModel.getMessage();

                // Even when the service reported nothing, the license running-mode check can still
                // supply a blocking message in client-server or server mode.
                if (Utils.isNothing(message) && (SystemConfig.instance().isClientServer()
                        || SystemConfig.instance().isServer()))
                    message = LicenseManager.instance().checkRunningMode();

                // Any message keeps the dialog open so the user can retry; the action returns true
                // on every path.
                if (!Utils.isNothing(message)) {
                    _dialog.showMessage(message);

                    return true;
                }
            }
        } catch (Exception ex) {
            // Failures go to the shared handler and leave the dialog open.
            DefaultExceptionHandler.instance().handleException(3,
                    this,
                    SecurityResource.CANNOT_LOGIN.getValue(),
                    ex);

            return true;
        }

        // Reached when the service returned null or a model with no message.
        _dialog.dispose();

        return true;
    }
}
