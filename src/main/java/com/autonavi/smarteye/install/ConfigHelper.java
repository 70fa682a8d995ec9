/*
 * Reads a plug-in's version from its apk manifest without installing it.
 */
package com.autonavi.smarteye.install;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * 从插件apk的清单里读取版本配置
 */
public class ConfigHelper {
    /**
     * @return 插件apk的versionName和versionCode，无法读取时为null
     */
    public static Config getModuleConfig(Context context, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // getPackageArchiveInfo yields null when the file cannot be parsed as a package, such as a
        // truncated or non-apk file, so callers must handle null.
        if (info == null) {
            return null;
        }
        Config config = new Config();
        config.versionName = info.versionName;
        config.version = info.versionCode;
        return config;
    }
}
