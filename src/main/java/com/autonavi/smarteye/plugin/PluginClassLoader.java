/*
 * Loads plugin classes from an apk, with install/ as the optimized dex directory and install/so as
 * the library path.
 */
package com.autonavi.smarteye.plugin;

import com.autonavi.smarteye.install.InstallHelper;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * ClassLoader
 */
public final class PluginClassLoader extends DexClassLoader {
    public PluginClassLoader(File apk, ClassLoader parent) {
        super(apk.getAbsolutePath(), InstallHelper.getInstallDir().getAbsolutePath(), InstallHelper.getInstallSoDir().getAbsolutePath(), parent);
    }

    @Override
    public String findLibrary(String name) {
        // Looks in install/so first and falls back to the parent lookup only if that file is
        // missing.
        File lib = InstallHelper.findLibrary(name);
        if (lib.exists()) {
            return lib.getAbsolutePath();
        }
        return super.findLibrary(name);
    }
}
