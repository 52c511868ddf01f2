/*
 * STAND-IN for Android's dex loading, which is the device's: Robolectric has no dex runtime, so a
 * DexClassLoader finds nothing in a jar. This Robolectric shadow (registered in
 * robolectric.properties, for the tests and the start) loads the classes of the jar on the dex
 * path on the JVM, through a URLClassLoader whose parent is the loader's own parent.
 */
package stub;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private URLClassLoader jvm;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws Exception {
        String[] parts = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) urls[i] = new File(parts[i]).toURI().toURL();
        jvm = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jvm.loadClass(name);
    }
}
