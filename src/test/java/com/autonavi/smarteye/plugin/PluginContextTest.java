/*
 * Checks the class loader exposed by the app's PluginContext. Its parent must be the host app's
 * loader, and a class the host already has must resolve to that same Class object. A library name
 * with no extracted file must fall back to the default lookup and yield null.
 */
package com.autonavi.smarteye.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.autonavi.smarteye.SocolApplication;
import com.autonavi.smarteye.install.InstallHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading the installed plug-in through the app's PluginContext.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginContextTest {

    @Test
    public void classLoaderDelegatesToTheHost() throws ClassNotFoundException {
        SocolApplication app = SocolApplication.getApplication();
        ClassLoader loader = app.getPluginContext().getClassLoader();
        assertTrue(loader instanceof PluginClassLoader);
        assertSame(app.getClassLoader(), loader.getParent());
        // The very same Class object comes back, so a host class is not defined a second time by
        // the plug-in loader.
        assertSame(InstallHelper.class, loader.loadClass(InstallHelper.class.getName()));
    }

    @Test
    public void findLibraryFallsBackToTheDefaultLookup() {
        PluginClassLoader loader = (PluginClassLoader) SocolApplication.getApplication().getPluginContext().getClassLoader();
        // No library of this name was extracted into the so directory, so the result comes from
        // the default lookup, which finds nothing here.
        assertNull(loader.findLibrary("notextracted"));
    }
}
