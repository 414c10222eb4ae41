package com.solnolix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Class loading helpers.
 * <p>
 * The application has one class loader of its own, {@link #getClassLoader()}: a URLClassLoader
 * over the class path the program started with, to which jars and class folders are added while
 * it runs (JDBC drivers, plugins, look and feels). Code that loads classes by name
 * (Class.forName, ServiceLoader, script engines) must go through it, e.g. with
 * {@link #forName(String)}, to see the added classes.
 */
public final class ClassUtils {
    /**
     * The application class loader; its parent is the loader of this class.
     */
    private static final AppClassLoader LOADER = new AppClassLoader(ClassUtils.class.getClassLoader());

    private ClassUtils() {
    }

    /**
     * A URLClassLoader that can be extended while the program runs.
     */
    private static final class AppClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        AppClassLoader(final ClassLoader parent) {
            super("app", new URL[0], parent);
        }

        synchronized void add(final URL url) {
            if (!Arrays.asList(getURLs()).contains(url))
                addURL(url);
        }
    }

    /**
     * @return the application class loader, which sees the start class path and everything added
     * with addToClassPath / addFolderToClassPath.
     */
    public static ClassLoader getClassLoader() {
        return LOADER;
    }

    /**
     * Loads (and initialises) a class through the application class loader.
     */
    public static Class<?> forName(final String className) throws ClassNotFoundException {
        return Class.forName(className, true, LOADER);
    }

    /**
     * Adds a jar or class folder to the application class path.
     */
    public static void addToClassPath(final File file) {
        try {
            LOADER.add(file.getAbsoluteFile().toURI().toURL());
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(file.getPath(), ex);
        }
    }

    /**
     * Adds every file of the folder whose name matches the mask (e.g. "*.jar", case ignored) to
     * the application class path. A folder that does not exist is skipped.
     */
    public static void addFolderToClassPath(final String folder, final String mask) {
        final File[] files = folder != null ? new File(folder).listFiles() : null;

        if (files == null)
            return;

        Arrays.sort(files);

        for (File file : files)
            if (file.isFile() && FilenameUtils.wildcardMatch(file.getName(), Utils.isNothing(mask) ? "*.jar" : mask,
                    IOCase.INSENSITIVE))
                addToClassPath(file);
    }

    /**
     * Adds a list of jars and class folders to the application class path, e.g.
     * "lib/a.jar;lib/b.jar;classes". An entry whose name has a wildcard ("lib/*.jar") adds the
     * matching files of its folder. Empty entries are skipped.
     *
     * @throws FileNotFoundException naming the entries that do not exist, after all the others
     *                               are added.
     */
    public static void addToClassPath(final String list, final String separator) throws IOException {
        if (Utils.isNothing(list))
            return;

        final List<String> missing = new ArrayList<String>();

        for (String entry : list.split(java.util.regex.Pattern.quote(separator))) {
            final String path = entry.trim();

            if (path.isEmpty())
                continue;

            if (FileUtils.isWildCard(FilenameUtils.getName(path)))
                addFolderToClassPath(FilenameUtils.getFullPath(path).isEmpty() ? "." : FilenameUtils.getFullPath(path),
                        FilenameUtils.getName(path));
            else if (new File(path).exists())
                addToClassPath(new File(path));
            else
                missing.add(path);
        }

        if (!missing.isEmpty())
            throw new FileNotFoundException(String.join(separator, missing));
    }

    /**
     * Turns a class name into a name usable in web pages and component names ('.' and '$'
     * become '_').
     */
    public static String className2Web(final String className) {
        return className != null ? className.replace('.', '_').replace('$', '_') : null;
    }

    /**
     * Makes a deep copy: serializable objects are copied by serialization; otherwise collections
     * and maps are rebuilt with copies of their elements, and other Cloneable objects are copied
     * with their clone().
     *
     * @throws CloneNotSupportedException if the object cannot be copied any of these ways.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object clone(final Object obj) throws Exception {
        if (obj == null)
            return null;

        if (obj instanceof Serializable) {
            try {
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();

                try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
                    out.writeObject(obj);
                }

                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())) {
                    @Override
                    protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            return Class.forName(desc.getName(), false, LOADER);
                        } catch (ClassNotFoundException ex) {
                            return super.resolveClass(desc);
                        }
                    }
                }) {
                    return in.readObject();
                }
            } catch (NotSerializableException ex) {
                // a part is not serializable: copy by parts below
            }
        }

        if (obj instanceof Collection) {
            final Collection copy = (Collection) obj.getClass().getDeclaredConstructor().newInstance();

            for (Object element : (Collection) obj)
                copy.add(clone(element));

            if (obj instanceof UpdateList) {
                final UpdateList original = (UpdateList) obj;
                final UpdateList theCopy = (UpdateList) copy;

                theCopy.baseline();

                for (Object deleted : original.getDeletes())
                    theCopy.getDeletes().add(clone(deleted));

                theCopy.setDirty(original.isDirty());
            }

            if (obj instanceof IndexList)
                ((IndexList) copy).setSelectedIndex(((IndexList) obj).getSelectedIndex());

            return copy;
        }

        if (obj instanceof Map) {
            final Map copy = (Map) obj.getClass().getDeclaredConstructor().newInstance();

            for (Object entry : ((Map) obj).entrySet())
                copy.put(clone(((Map.Entry) entry).getKey()), clone(((Map.Entry) entry).getValue()));

            return copy;
        }

        if (obj instanceof Cloneable) {
            for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                try {
                    final Method method = cls.getDeclaredMethod("clone");

                    method.setAccessible(true);

                    return method.invoke(obj);
                } catch (NoSuchMethodException ex) {
                    // look in the superclass
                }
            }
        }

        throw new CloneNotSupportedException(obj.getClass().getName());
    }

    /**
     * Finds the resources of a package on the class path that match a name pattern.
     *
     * @param pattern resource path with a wildcard name, e.g. "com/solnolix/license/*.lic"
     * @param owner   a class whose class loader also sees the resources (may be null)
     * @return the resource paths found, e.g. "com/solnolix/license/a.lic", in name order.
     */
    public static List<String> getFilesInPackage(final String pattern, final Class<?> owner) throws IOException {
        final String folder = FilenameUtils.getFullPath(pattern);
        final String mask = FilenameUtils.getName(pattern);
        final Set<String> found = new java.util.TreeSet<String>();

        for (String name : getResourceNames(folder, owner != null ? owner.getClassLoader() : null))
            if (name.indexOf('/', folder.length()) < 0 && FilenameUtils.wildcardMatch(
                    name.substring(folder.length()), mask))
                found.add(name);

        return new ArrayList<String>(found);
    }

    /**
     * Finds the concrete public classes (no enums) of a package (and its sub-packages) on the application
     * class path (class folders and jars) that can be assigned to a type. Classes that cannot be
     * loaded are skipped.
     *
     * @param packageName package, e.g. "com.solnolix.ide.plugin"; null or "" for all
     * @param superClass  type the classes must be assignable to; null for any
     */
    public static List<Class<?>> getClassesInPackage(final String packageName, final Class<?> superClass)
            throws IOException {
        final String folder = packageName == null || packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/";
        final List<Class<?>> ret = new ArrayList<Class<?>>();

        for (String name : getResourceNames(folder, null)) {
            final Class<?> cls = toClass(name, superClass);

            if (cls != null)
                ret.add(cls);
        }

        return ret;
    }

    /**
     * Finds classes in the archives (jar format) of a folder; the archives are added to the
     * application class path.
     *
     * @param folder      folder with the archives; one that does not exist gives an empty list
     * @param fileMask    name mask of the archives (e.g. "*.jar"); null to take all files ending
     *                    with ext
     * @param packageName package the classes must be in (or below); null for any
     * @param superClass  type the classes must be assignable to; null for any
     * @param visited     classes found so far by name; classes already in it are not returned
     *                    again, new ones are put in it
     * @param ext         extension of the archives when no mask is given, e.g. ".laf"; null means
     *                    ".jar"
     * @return the concrete public classes found.
     */
    public static List<Class<?>> getClassesInPackageInFolder(final String folder, final String fileMask,
                                                             final String packageName, final Class<?> superClass,
                                                             final Map<String, Class<?>> visited, final String ext) {
        final List<Class<?>> ret = new ArrayList<Class<?>>();
        final File[] files = folder != null ? new File(folder).listFiles() : null;

        if (files == null)
            return ret;

        Arrays.sort(files);

        final String prefix = packageName == null || packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/";
        final String theExt = Utils.isNothing(ext) ? ".jar" : ext;

        for (File file : files) {
            final boolean match = fileMask != null
                    ? FilenameUtils.wildcardMatch(file.getName(), fileMask, IOCase.INSENSITIVE)
                    : file.getName().toLowerCase().endsWith(theExt.toLowerCase());

            if (!file.isFile() || !match)
                continue;

            try {
                addToClassPath(file);

                final Set<String> names = new LinkedHashSet<String>();

                listJar(file, prefix, names);

                for (String name : names) {
                    final String className = toClassName(name);

                    if (className == null || (visited != null && visited.containsKey(className)))
                        continue;

                    final Class<?> cls = toClass(name, superClass);

                    if (cls != null) {
                        ret.add(cls);

                        if (visited != null)
                            visited.put(className, cls);
                    }
                }
            } catch (IOException ex) {
                com.solnolix.util.log.Logger.log(2, ClassUtils.class, file.getPath(), ex);
            }
        }

        return ret;
    }

    /**
     * Names of all resources under the folder (a resource path ending with '/', or "" for all) in
     * every root of the class path: the start class path (following jar manifests), the jars and
     * folders added to the application class loader, and the roots the given loader reports for
     * the folder.
     */
    private static Set<String> getResourceNames(final String folder, final ClassLoader loader) throws IOException {
        final Set<File> roots = new LinkedHashSet<File>();

        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty())
                addRoot(new File(entry).getAbsoluteFile(), roots);

        for (URL url : LOADER.getURLs())
            addRoot(toFile(url), roots);

        if (!folder.isEmpty()) {
            for (ClassLoader cl : new ClassLoader[]{LOADER, loader}) {
                if (cl == null)
                    continue;

                final Enumeration<URL> urls = cl.getResources(folder.substring(0, folder.length() - 1));

                while (urls.hasMoreElements()) {
                    final URL url = urls.nextElement();

                    if ("jar".equals(url.getProtocol()))
                        addRoot(toFile(((JarURLConnection) url.openConnection()).getJarFileURL()), roots);
                    else if ("file".equals(url.getProtocol())) {
                        final File dir = toFile(url);
                        final int depth = folder.split("/").length;
                        File root = dir;

                        for (int i = 0; i < depth && root != null; i++)
                            root = root.getParentFile();

                        addRoot(root, roots);
                    }
                }
            }
        }

        final Set<String> names = new LinkedHashSet<String>();

        for (File root : roots) {
            if (root.isDirectory()) {
                final Path base = root.toPath();
                final Path start = base.resolve(folder);

                if (!Files.isDirectory(start))
                    continue;

                try (Stream<Path> paths = Files.walk(start)) {
                    paths.filter(Files::isRegularFile)
                            .forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if (root.isFile())
                listJar(root, folder, names);
        }

        return names;
    }

    private static void addRoot(final File root, final Set<File> roots) {
        if (root == null || !roots.add(root) || !root.isFile())
            return;

        // a jar may name more of the class path in its manifest (e.g. a launcher jar)
        try (JarFile jar = new JarFile(root)) {
            final Manifest manifest = jar.getManifest();
            final String classPath = manifest != null ? manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) : null;

            if (classPath == null)
                return;

            for (String entry : classPath.trim().split("\\s+")) {
                try {
                    addRoot(toFile(new URL(root.toURI().toURL(), entry)), roots);
                } catch (MalformedURLException ex) {
                    // not a usable entry
                }
            }
        } catch (IOException ex) {
            // not a jar
        }
    }

    private static void listJar(final File file, final String prefix, final Set<String> names) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            final Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();

                if (!entry.isDirectory() && entry.getName().startsWith(prefix))
                    names.add(entry.getName());
            }
        }
    }

    private static File toFile(final URL url) {
        try {
            return new File(url.toURI()).getAbsoluteFile();
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return new File(url.getPath()).getAbsoluteFile();
        }
    }

    private static String toClassName(final String resourceName) {
        if (!resourceName.endsWith(".class") || resourceName.endsWith("module-info.class")
                || resourceName.endsWith("package-info.class") || resourceName.startsWith("META-INF/"))
            return null;

        return resourceName.substring(0, resourceName.length() - ".class".length()).replace('/', '.');
    }

    /**
     * @return the class of the resource when it is a concrete public class assignable to
     * superClass, else null.
     */
    private static Class<?> toClass(final String resourceName, final Class<?> superClass) {
        final String className = toClassName(resourceName);

        if (className == null || className.contains("$"))
            return null;

        try {
            final Class<?> cls = Class.forName(className, false, LOADER);
            final int mod = cls.getModifiers();

            if (cls.isInterface() || cls.isEnum() || Modifier.isAbstract(mod) || !Modifier.isPublic(mod)
                    || (superClass != null && !superClass.isAssignableFrom(cls)))
                return null;

            return cls;
        } catch (Throwable ex) {
            return null;
        }
    }
}
