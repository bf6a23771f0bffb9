/*
 * Stand-in for the device's dex file listing (dalvik.system.DexFile), which the view index
 * mx://views reads. Under Robolectric the app's code is not a dex file, so DexFile lists nothing
 * there; on a device the app's dex lists the app's classes: this gives the same list from the
 * compiled classes. Named in src/test/resources/robolectric.properties, so the start and every
 * test have it.
 */
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowAppDexFile {

    private static final File CLASSES = new File("target/classes");

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<String>();
        collect(CLASSES, "", names);
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }

    private static void collect(File dir, String prefix, List<String> names) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + ".", names);
            } else if (f.getName().endsWith(".class")) {
                names.add(prefix + f.getName().substring(0, f.getName().length() - ".class".length()));
            }
        }
    }
}
