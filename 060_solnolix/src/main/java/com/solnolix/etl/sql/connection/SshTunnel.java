package com.solnolix.etl.sql.connection;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.solnolix.config.SystemConfig;
import com.solnolix.util.Utils;

import java.util.Properties;

/**
 * Forwards a local port over SSH to the host and port of a connection URL, so that the
 * connection goes through a jump host. Settings come from the connection properties:
 * jdbc.ssh.host (no tunnel without it), jdbc.ssh.port (22), jdbc.ssh.user, jdbc.ssh.password,
 * jdbc.ssh.keyfilename, jdbc.ssh.passphrase and jdbc.ssh.config.&lt;JSch option&gt;
 * (StrictHostKeyChecking is "no" unless set).
 */
public class SshTunnel {
    /**
     * Prefix of the SSH properties.
     */
    public static final String PREFIX = "jdbc.ssh.";

    private final String _url;
    private Session _session;
    private String _tunnelUrl;

    /**
     * Opens the tunnel when the properties name an SSH host.
     *
     * @param url    URL of the connection
     * @param props  connection properties
     * @param parser finds host and port in the URL
     */
    public SshTunnel(final String url, final Properties props, final GenericUrlParser parser) throws Exception {
        _url = url;
        _tunnelUrl = url;

        final String sshHost = props != null ? props.getProperty(PREFIX + "host") : null;

        if (Utils.isNothing(sshHost))
            return;

        parser.setUrl(url);

        if (Utils.isNothing(parser.getHost()) || parser.getPort() < 0)
            throw new IllegalArgumentException("No host and port in " + url);

        final JSch jsch = new JSch();
        final String keyFile = props.getProperty(PREFIX + "keyfilename");

        if (!Utils.isNothing(keyFile)) {
            final String passphrase = props.getProperty(PREFIX + "passphrase");
            final String path = SystemConfig.instance().getPathUsingAppFolders(keyFile);

            if (Utils.isNothing(passphrase))
                jsch.addIdentity(path);
            else
                jsch.addIdentity(path, passphrase);
        }

        _session = jsch.getSession(props.getProperty(PREFIX + "user"), sshHost.trim(),
                Utils.str2Int(props.getProperty(PREFIX + "port"), 22));

        if (!Utils.isNothing(props.getProperty(PREFIX + "password")))
            _session.setPassword(props.getProperty(PREFIX + "password"));

        _session.setConfig("StrictHostKeyChecking", "no");

        for (String name : props.stringPropertyNames())
            if (name.startsWith(PREFIX + "config.") && name.length() > (PREFIX + "config.").length())
                _session.setConfig(name.substring((PREFIX + "config.").length()), props.getProperty(name));

        _session.connect();

        final int localPort = _session.setPortForwardingL("127.0.0.1", 0, parser.getHost(), parser.getPort());

        _tunnelUrl = parser.getUrl("127.0.0.1", localPort);
    }

    /**
     * @return true if the properties named an SSH host.
     */
    public boolean isSsh() {
        return _session != null;
    }

    /**
     * @return true while the SSH session is up.
     */
    public boolean isConnected() {
        return _session != null && _session.isConnected();
    }

    /**
     * @return the URL to connect to: through the local end of the tunnel, or the original URL
     * without a tunnel.
     */
    public String getUrl() {
        return isConnected() ? _tunnelUrl : _url;
    }

    /**
     * @return the SSH session, null without a tunnel.
     */
    public Session getSession() {
        return _session;
    }

    /**
     * Closes the tunnel.
     */
    public void close() {
        if (_session != null && _session.isConnected())
            _session.disconnect();
    }
}
