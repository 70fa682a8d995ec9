package com.autonavi.smarteye.install;

/**
 * 安装完毕回调接口
 */
public interface InstallCallback {
    //成功回调
    void onInstallSuccess();

    //失败回调
    void onInstallError(String errorMsg);
}
