/*
 * Checks the app's own start under Robolectric. The bundled plug-in must be installed with its
 * version recorded. Later restarts must reinstall when the version file is gone, and must consume
 * a pending update file even when it is not a valid apk.
 */
package com.autonavi.smarteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.autonavi.smarteye.install.InstallHelper;
import com.autonavi.smarteye.plugin.PluginClassLoader;
import com.autonavi.smarteye.utils.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The start: Robolectric creates SocolApplication from the manifest, which installs the bundled
 * stand-in plug-in and loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SocolApplicationTest {

    @Test
    public void startInstallsTheBundledPlugin() throws Exception {
        File so = InstallHelper.getInstallSoDir();
        assertTrue(InstallHelper.getInstallFile().isFile());
        // Only the ARM library directories are expected in the install's so directory; the x86
        // library must not be extracted.
        assertTrue(new File(so, "libplugin_armeabi.so").isFile());
        assertTrue(new File(so, "libplugin_armeabi-v7a.so").isFile());
        assertFalse(new File(so, "libplugin_x86.so").exists());
        try (FileInputStream in = new FileInputStream(InstallHelper.getVersionFile())) {
            // The version file holds versionName@versionCode, here "1.0.3@3".
            assertEquals("1.0.3@3", IOUtil.readStr(in));
        }
        assertFalse(InstallHelper.getUpdateFile().exists());

        PluginClassLoader loader = (PluginClassLoader) SocolApplication.getApplication().getPluginContext().getClassLoader();
        // findLibrary takes the name without the lib prefix and .so suffix and resolves it to the
        // extracted file's absolute path.
        assertEquals(new File(so, "libplugin_armeabi.so").getAbsolutePath(),
                loader.findLibrary("plugin_armeabi"));
    }

    @Test
    public void restartReinstallsWithoutVersionAndTakesPendingUpdate() throws Exception {
        SocolApplication app = SocolApplication.getApplication();
        InstallHelper.deleteVersionFile();
        // Calling onCreate again replays the start. With no version file and no update pending,
        // the asset install branch runs and restores version 3.
        app.onCreate();
        assertEquals(3, InstallHelper.getPluginVersion());

        try (FileOutputStream out = new FileOutputStream(InstallHelper.getUpdateFile())) {
            // The content is not an apk, yet after the restart no update is pending, so the update
            // file is consumed whether or not it is valid.
            IOUtil.writeStr(out, "not an apk");
        }
        app.onCreate();
        assertFalse(InstallHelper.isNeedUpdate());
    }
}
