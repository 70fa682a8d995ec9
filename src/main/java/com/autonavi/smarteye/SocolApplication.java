/*
 * Runs at process start: it picks one install step for the plug-in, then builds the PluginContext
 * over the installed file. It also publishes itself through a static accessor so other code can
 * reach that context.
 */
package com.autonavi.smarteye;

import android.app.Application;

import com.autonavi.smarteye.install.InstallHelper;
import com.autonavi.smarteye.plugin.PluginContext;

/**
 * 应用入口：安装插件并创建插件Context
 */
public class SocolApplication extends Application {
    private static SocolApplication sApplication;

    private PluginContext pluginContext;

    public static SocolApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        // Set before anything else so getApplication() already returns this instance while the
        // install steps below run.
        sApplication = this;
        super.onCreate();
        // A pending update wins. Otherwise the bundled plug-in is installed when the install is
        // broken or has no version.
        if (InstallHelper.isNeedUpdate()) {
            InstallHelper.updatePlugin();
        } else if (!InstallHelper.isRightInstall() || !InstallHelper.isVersionFileExists()) {
            InstallHelper.decompressAssetPlugin();
        }
        // Built after every branch, so the context always points at whatever install file the
        // chosen step left behind.
        pluginContext = new PluginContext(InstallHelper.getInstallFile(), this);
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }
}
