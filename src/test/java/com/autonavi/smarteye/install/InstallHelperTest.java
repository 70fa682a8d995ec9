/*
 * Each test runs after the app's start has already installed the bundled plug-in. It then alters
 * the install, update or version files and checks how InstallHelper reacts. The tests cover the
 * asset install, applying an update package, a broken update package, update detection, the
 * install check, version-file parsing and library name mapping.
 */
package com.autonavi.smarteye.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.autonavi.smarteye.SocolApplication;
import com.autonavi.smarteye.utils.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Installs, update detection, install checks and the version file, each test after the app's
 * own start has installed the bundled stand-in plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallHelperTest {
    /**
     * Version code of the apk bundled in assets. Every install from assets, or from a copy of that
     * apk, must record this value.
     */
    private static final int STUB_VERSION_CODE = 3;

    @Test
    public void decompressAssetPluginClearsUpdateDirAndInstalls() throws IOException {
        // Removing both the install dir and the version file makes the asset install start from
        // nothing.
        IOUtil.deleteFileOrDir(InstallHelper.getInstallDir());
        InstallHelper.deleteVersionFile();
        // A file with an unrelated name checks that the asset install empties the whole update
        // directory, not just the update apk.
        File stale = new File(InstallHelper.getUpdateDir(), "old.apk");
        write(stale, "old");

        InstallHelper.decompressAssetPlugin();

        assertFalse(stale.exists());
        assertFalse(InstallHelper.getUpdateFile().exists());
        assertTrue(InstallHelper.isRightInstall());
        assertEquals(STUB_VERSION_CODE, InstallHelper.getPluginVersion());
    }

    @Test
    public void updatePluginReplacesInstallAndVersion() throws IOException {
        // An older version is recorded first, so the test can see updatePlugin overwrite it with
        // the new apk's code.
        write(InstallHelper.getVersionFile(), "0.9@1");
        // A leftover library checks that the update clears the old so directory before extracting.
        File staleLib = new File(InstallHelper.getInstallSoDir(), "libold.so");
        write(staleLib, "old");
        // The bundled asset apk serves as the update package by being copied to the update file
        // name.
        try (InputStream in = SocolApplication.getApplication().getAssets().open("module/SocolPlugin.apk");
             FileOutputStream out = new FileOutputStream(InstallHelper.getUpdateFile())) {
            IOUtil.copy(in, out);
        }

        InstallHelper.updatePlugin();

        assertFalse(staleLib.exists());
        assertTrue(new File(InstallHelper.getInstallSoDir(), "libplugin_armeabi-v7a.so").isFile());
        assertFalse(new File(InstallHelper.getInstallSoDir(), "libplugin_x86.so").exists());
        assertTrue(InstallHelper.getInstallFile().isFile());
        assertEquals(STUB_VERSION_CODE, InstallHelper.getPluginVersion());
        assertFalse(InstallHelper.getUpdateFile().exists());
    }

    @Test
    public void updatePluginWithTruncatedPackageLeavesNoRightInstall() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One entry of 4096 random bytes barely compresses. Keeping only the first 2048 bytes
        // therefore cuts the archive inside the entry data and drops its central directory. The
        // fixed seed keeps the bytes identical on every run.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/armeabi/libbroken.so"));
            byte[] data = new byte[4096];
            new Random(1).nextBytes(data);
            zip.write(data);
        }
        try (FileOutputStream out = new FileOutputStream(InstallHelper.getUpdateFile())) {
            out.write(bytes.toByteArray(), 0, 2048);
        }

        InstallHelper.updatePlugin();

        // The failed extraction must leave the install flagged as not right, while the update file
        // is still removed. On the next start the asset install branch then runs.
        assertFalse(InstallHelper.isRightInstall());
        assertFalse(InstallHelper.getUpdateFile().exists());
    }

    @Test
    public void isNeedUpdateOnlyForTheExactUpdateName() throws IOException {
        assertFalse(InstallHelper.isNeedUpdate());
        // A file whose name only starts with the update name does not count.
        write(new File(InstallHelper.getUpdateDir(), "UpdateSocol.apk.part"), "");
        assertFalse(InstallHelper.isNeedUpdate());
        // Only the exact update file name triggers an update, and even an empty file is enough.
        write(InstallHelper.getUpdateFile(), "");
        assertTrue(InstallHelper.isNeedUpdate());
    }

    @Test
    public void isRightInstallNeedsApkAndLibrary() throws IOException {
        assertTrue(InstallHelper.isRightInstall());
        // A missing apk alone fails the check.
        assertTrue(InstallHelper.getInstallFile().delete());
        assertFalse(InstallHelper.isRightInstall());
        // Any file at the install path passes, even one with non-apk content, so the check tests
        // presence rather than validity.
        write(InstallHelper.getInstallFile(), "apk");
        assertTrue(InstallHelper.isRightInstall());
        // Without the library directory the check fails again, even with the apk present.
        IOUtil.deleteFileOrDir(InstallHelper.getInstallSoDir());
        assertFalse(InstallHelper.isRightInstall());
    }

    @Test
    public void versionFileIsReadWrittenAndDeleted() throws IOException {
        assertTrue(InstallHelper.isVersionFileExists());
        File junk = new File(SocolApplication.getApplication().getCacheDir(), "junk.apk");
        write(junk, "not an apk");
        // The file is not a parseable apk, so the recorded version stays at the bundled code
        // instead of changing.
        InstallHelper.setPluginVersion(junk);
        assertEquals(STUB_VERSION_CODE, InstallHelper.getPluginVersion());

        // Empty text, a missing @ separator and a non-numeric code all read back as -1.
        for (String malformed : new String[]{"", "1.0.3", "1.0.3@x"}) {
            write(InstallHelper.getVersionFile(), malformed);
            assertEquals(malformed, -1, InstallHelper.getPluginVersion());
        }
        InstallHelper.deleteVersionFile();
        assertFalse(InstallHelper.isVersionFileExists());
        // A missing version file also reads as -1.
        assertEquals(-1, InstallHelper.getPluginVersion());
    }

    @Test
    public void findLibraryMapsEveryNameFormToTheSoDir() {
        File expected = new File(InstallHelper.getInstallSoDir(), "libfoo.so");
        // A bare name, a lib-prefixed name and a full file name all resolve to the same libfoo.so
        // in the so directory. The file does not have to exist.
        for (String name : new String[]{"foo", "libfoo", "libfoo.so"}) {
            assertEquals(name, expected, InstallHelper.findLibrary(name));
        }
    }

    /**
     * Overwrites the file with UTF-8 text; its parent directory must already exist.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            IOUtil.writeStr(out, text);
        }
    }
}
