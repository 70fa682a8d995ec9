/*
 * Plain holder for a plug-in apk's version name and integer version code, filled by ConfigHelper.
 */
package com.autonavi.smarteye.install;

/**
 * 插件版本配置
 */
public class Config {
    public String versionName;
    public int version;
}
