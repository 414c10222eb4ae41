/*
 * Gives out input/output processors by resource name, and keeps a rank-ordered list of the
 * processor classes found by the shared unit loader. One instance is built lazily. It registers
 * itself with that loader for the plugins path and the jar files in the libs path, then asks the
 * loader to load it. Objects arrive through add, and finishLoad turns the collected processors
 * into class-name and name pairs. getIoProcessor builds a new built-in processor for the known
 * names and asks ObjectFactory for any other name.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Factory used to get different input/output processors.
 */
public class IoProcessorFactory extends Unit<IoProcessor> {

    private static final String CLASS_PATH = "com.solnolix.io";

    /**
     * Resource name of the file processor.
     */
    public static final String FILE = "file";

    /**
     * Resource name of the FTP processor.
     */
    public static final String FTP = "ftp";

    /**
     * Resource name of the FTPS processor.
     */
    public static final String FTPS = "ftps";

    /**
     * Resource name of the SFTP processor.
     */
    public static final String SFTP = "sftp";

    /**
     * Resource name of the HTTP processor.
     */
    public static final String HTTP = "http";

    /**
     * Resource name of the mail processor.
     */
    public static final String MAIL = "email";

    /**
     * Volatile so that a thread passing the unlocked null check in instance() sees a fully built
     * object.
     */
    private static volatile IoProcessorFactory _instance = null;

    /**
     * Filled by finishLoad; each entry pairs a processor's class name with its getName value,
     * lowest rank first.
     */
    private List<KeyValue> _processors = new ArrayList<KeyValue>();

    /**
     * Holds processors only from add until finishLoad, which copies what it needs and empties it.
     */
    private List<IoProcessor> _list = new ArrayList<IoProcessor>();

    /**
     * Gets the single instance of IoProcessorFactory.
     *
     * @return single instance of IoProcessorFactory
     */
    public static IoProcessorFactory instance() {
        if (_instance == null) {
            // The lock is the ObjectFactory class, so creation also waits on any other code
            // holding that lock. The second null check stops two threads that both saw null from
            // each building an instance.
            synchronized (ObjectFactory.class) {
                if (_instance == null)
                    _instance = new IoProcessorFactory();
            }
        }

        return _instance;
    }

    private IoProcessorFactory() {
        setObjClass(IoProcessor.class);

        setClassPath(CLASS_PATH);

        setSingleton(true);

        UnitLoader unitLoader = SharedUnitLoader.instance();

        String path = SystemConfig.instance().getPluginsPath();

        String jarPath = SystemConfig.instance().getLibsPath() + "*.jar";

        unitLoader.register(this, path, jarPath);

        Collection<Unit<?>> units = new ArrayList<Unit<?>>();

        units.add(this);

        // The collection holds only this unit, so only this factory is loaded here.
        unitLoader.load(units, null);

    }

    @Override
    public void add(String name, Object object) {
        // Objects that are not IoProcessor instances are ignored.
        if (object instanceof IoProcessor)
            _list.add((IoProcessor) object);
    }

    @Override
    public void addWithoutLicense(String name, Object object) {
    }

    @Override
    public boolean allowLoadAll() {
        return false;
    }

    @Override
    public boolean canBeLoadedAgain() {
        return false;
    }

    @Override
    public void finishLoad(UnitLoader loader) {
        // Sorts lowest rank first: ranks 5, 1, 3 come out as 1, 3, 5. Collections.sort is stable,
        // so equal ranks keep their add order.
        Collections.sort(_list, new Comparator<IoProcessor>() {
            @Override
            public int compare(IoProcessor o1, IoProcessor o2) {
                return o1.rank() - o2.rank();
            }
        });

        // Only class name and display name are kept; the instances go when the list is cleared
        // below.
        for (IoProcessor processor : _list)
            _processors.add(new KeyValue(processor.getClass().getName(), processor.getName()));

        _list.clear();
    }

    @Override
    public void free() {
    }

    public IoProcessor getIoProcessor() {
        return getIoProcessor(null, null, -1);
    }

    public IoProcessor getIoProcessor(String resource) {
        return getIoProcessor(resource, null, -1);
    }

    /**
     * Names match ignoring case, and each built-in name gives a new object per call. Only FTP and
     * FTPS get the proxy settings; the file, SFTP, HTTP and mail processors do not receive them.
     */
    public IoProcessor getIoProcessor(String resource, String proxyHost, int proxyPort) {
        // The overloads pass null here, so they get a file processor.
        if (Utils.isNothing(resource))
            return new FileProcessor();

        if (resource.equalsIgnoreCase(FILE))
            return new FileProcessor();

        if (resource.equalsIgnoreCase(FTP))
            return new FtpProcessor(proxyHost, proxyPort);

        if (resource.equalsIgnoreCase(FTPS))
            return new FtpsProcessor(proxyHost, proxyPort);

        if (resource.equalsIgnoreCase(SFTP))
            return new SftpProcessor();

        if (resource.equalsIgnoreCase(HTTP))
            return new HttpProcessor();

        if (resource.equalsIgnoreCase(MAIL))
            return new MailProcessor();

        // Any other name goes to ObjectFactory. A null result is returned as it is, and a found
        // processor is wrapped through getProxyIoProcessor only when a proxy host is given.
        IoProcessor ioProcessor = ObjectFactory.instance().get(
                resource, null, null, IoProcessor.class);

        if (ioProcessor != null && !Utils.isNothing(proxyHost))
            return ioProcessor.getProxyIoProcessor(proxyHost, proxyPort);

        return ioProcessor;
    }

    @Override
    public List<IoProcessor> getList() {
        return null;
    }

    public List<KeyValue> getProcessors() {
        return _processors;
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return false;
    }

    @Override
    public boolean startLoad() {
        add(getClass().getName(), this);

        return true;
    }
}
