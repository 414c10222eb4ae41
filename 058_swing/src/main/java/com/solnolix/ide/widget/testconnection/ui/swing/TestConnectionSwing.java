/*
 * A Swing select field whose button runs a connection test instead of picking a value: selectValue
 * is routed to testConnection. testConnection passes the test service to a ConcurrentAdapter,
 * whose execute stores the returned status text. Its done writes that status into the field, in
 * black when it matches the OK message and red otherwise. The parameters provider is held as
 * shared state and read only when a test runs.
 */
package com.solnolix.ide.widget.testconnection.ui.swing;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.widget.testconnection.resource.TestConnectionResource;
import com.solnolix.ide.widget.testconnection.service.TestService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.swing.common.SelectFieldSwing;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

import java.awt.Color;

public class TestConnectionSwing extends SelectFieldSwing<String> {


    private ConnectionParamsProvider<Alias> _connectionParamsProvider;

    public TestConnectionSwing() {
        // Starts with no provider, so one must be set before a test can read parameters.
        this(null);
    }

    public TestConnectionSwing(final ConnectionParamsProvider<Alias> connectionParamsProvider) {
        super();

        getButton().setText(TestConnectionResource.TEST_CONNECTION_TITLE.getValue());
        getButton().setToolTipText(TestConnectionResource.TEST_CONNECTION_HINT.getValue());

        _connectionParamsProvider = connectionParamsProvider;
    }

    @Override
    public void selectValue() {
        testConnection();
    }

    @Override
    public String value2Str(final String value) {
        return value;
    }

    public void setConnectionParamsProvider(
            final ConnectionParamsProvider<Alias> connectionParamsProvider) {
        _connectionParamsProvider = connectionParamsProvider;

        // Clears any status left from the previous provider's test.
        getField().setText(null);
        getButton().setEnabled(_connectionParamsProvider != null);
    }

    public void testConnection() {
        final ConcurrentFeature concurrentFeature = new ConcurrentFeature(true);
        concurrentFeature.setMessage(TestConnectionResource.TESTING_CONNECTION.getValue());

        ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter() {

            // Carries the service result from execute to done.
            String status = "";

            @Override
            public void canceled() {
            }

            @Override
            public void done() {
                getField().setText(status);

                // The match ignores case, so a status differing from the OK text only in letter
                // case still shows black; any other text, including empty, shows red.
                if (TestConnectionResource.CONNECTION_IS_OK.getValue().equalsIgnoreCase(status))
                    getField().setForeground(Color.BLACK);
                else
                    getField().setForeground(Color.RED);
            }

            @Override
            public void execute() throws Exception {
                final TestService testService = ServiceFactory.getService(TestService.class);
                // Parameters are fetched when the test runs, so a provider swapped in beforehand
                // is the one used.
                status = testService.testConnection(_connectionParamsProvider.getConnectionParams());
            }

            @Override
            public void onException(Throwable ex) {
                // Failures go to the shared exception handler with the error message instead of
                // into the field.
                DefaultExceptionHandler.instance().handleException(3, this,
                        TestConnectionResource.ERROR_TESTING_CONNECTION.getValue(), ex);
            }
        };

        concurrentAdapter.executeAndWait(concurrentFeature);
    }
}
