/*
 * Installs a plugin apk into app-private storage and tracks which version is installed.
 * decompressAssetPlugin copies the bundled apk into update/UpdateSocol.apk under the "module"
 * root, then updatePlugin installs it. Installing puts the matching native libraries from the
 * apk's lib/ entries into install/so and copies the whole apk to install/apk/SocolPlugin.apk.
 * After that a "name@code" version file is written and the update package is deleted. The status
 * checks let callers decide whether an install is needed, and findLibrary resolves library names
 * against install/so for PluginClassLoader.
 */
package com.autonavi.smarteye.install;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.autonavi.smarteye.SocolApplication;
import com.autonavi.smarteye.utils.IOUtil;
import com.autonavi.smarteye.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * InstallHelper 总控安装管理器
 */
public class InstallHelper {
    /**
     * "module" is both the asset folder that holds the bundled apk and the name passed to getDir
     * for the private root that holds install/, update/ and the version file.
     */
    private static final String PLUGIN_ROOT_DIR = "module";
    private static final String USE_PLUGIN_DIR = "install";
    private static final String UPDATE_PLUGIN_DIR = "update";
    private static final String VERSION_FILE_NAME = "version";

    private static final String PLUGIN_APK_SUFFIX = "apk";
    private static final String PLUGIN_SO_SUFFIX = "so";
    /**
     * UpdateSocol.apk is only the staging name inside update/, while SocolPlugin.apk is both the
     * asset name and the installed apk name under install/apk.
     */
    private static final String PLUGIN_UPDATE_FILE = "UpdateSocol.apk";
    private static final String PLUGIN_SOCOL_FILE = "SocolPlugin.apk";
    /**
     * Separates name and code in the version file, e.g. "1.2.0@120".
     */
    private static final String VERSION_DIVISION = "@";

    /**
     * 解压插件apk
     */
    public static void decompressAssetPlugin() {
        //1. 拷贝老司机缓存升级包到插件更新目录
        AssetManager am = SocolApplication.getApplication().getAssets();
        InputStream input = null;
        FileOutputStream output = null;
        try {
            File updateDir = getUpdateDir();
            if (updateDir != null && updateDir.exists()) {
                IOUtil.deleteFileOrDir(updateDir);//进行一次清理,避免异常存在
            }
            // getUpdateFile goes through getUpdateDir, which recreates the update directory
            // deleted just above, so the output stream below has a parent directory.
            File savePath = getUpdateFile();
            input = am.open(PLUGIN_ROOT_DIR + "/" + PLUGIN_SOCOL_FILE);
            output = new FileOutputStream(savePath);
            IOUtil.copy(input, output);
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is dropped so that neither this start nor a later one installs it.
            IOUtil.deleteFileOrDir(getUpdateFile());
            return;
        } finally {
            IOUtil.closeQuietly(input);
            IOUtil.closeQuietly(output);
        }
        //2.查找最新升级包安装
        updatePlugin();
    }

    /**
     * 安装升级包
     */
    public static void updatePlugin() {
        // 1. 升级插件
        File updateFile = getUpdateFile();
        // Order matters: the version is read from the update package, so it must run before the
        // package is deleted. A failed install records no version.
        if (install(updateFile)) {
            // 2. 设置版本
            setPluginVersion(updateFile);
        }
        // 3. 删除升级包
        IOUtil.deleteFileOrDir(updateFile);
        LogUtil.e("Plugin", "update");
    }


    /**
     * 判断是否需要升级
     */
    public static boolean isNeedUpdate() {
        // True only when update/ holds a file named exactly UpdateSocol.apk; other files there are
        // ignored.
        File updateDir = InstallHelper.getUpdateDir();
        if (null != updateDir) {
            if (updateDir.list().length > 0) {
                String[] fileNames = updateDir.list();
                for (String file : fileNames) {
                    if (file.equals(PLUGIN_UPDATE_FILE)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断安装文件是否正确
     */
    public static boolean isRightInstall() {
        File installDir = InstallHelper.getInstallDir();
        if (installDir != null) {
            return isRightPlugin(installDir);
        }
        return false;
    }

    /**
     * 判断版本文件是否存在
     */
    public static boolean isVersionFileExists() {
        // Checks existence only; the contents are not parsed here.
        File versionFile = getVersionFile();
        if (versionFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 获取插件版本文件
     */
    public static File getVersionFile() {
        // Returns null when the root cannot be created, otherwise the version file path whether or
        // not the file exists yet.
        File appRoot = SocolApplication.getApplication().getDir(PLUGIN_ROOT_DIR, Context.MODE_PRIVATE);
        if (!appRoot.exists()) {
            if (!appRoot.mkdirs()) {
                return null;
            }
        }
        return new File(appRoot, VERSION_FILE_NAME);
    }

    /**
     * 删除版本文件
     */
    public static void deleteVersionFile() {
        File appRoot = SocolApplication.getApplication().getDir(PLUGIN_ROOT_DIR, Context.MODE_PRIVATE);
        File versionFile = new File(appRoot, VERSION_FILE_NAME);
        if (null != versionFile && versionFile.exists()) {
            versionFile.delete();
        }
    }

    /**
     * 保存插件版本信息（从插件apk里读取versionName和versionCode）
     */
    public static void setPluginVersion(File file) {

        // The version is read from the given package file, not from the installed copy. Any
        // failure, including a null config, is caught below and leaves the version file unwritten.
        Config config = ConfigHelper.getModuleConfig(SocolApplication.getApplication(), file);


        FileOutputStream fos = null;
        try {
            String endVersionName = config.versionName;
            int endVersionCode = config.version;
            LogUtil.e("Plugin", endVersionCode + "");
            // e.g. versionName "1.2.0" and version 120 give "1.2.0@120", which replaces any
            // earlier file content.
            String versionStr = endVersionName + VERSION_DIVISION + endVersionCode;
            File versionFile = getVersionFile();
            fos = new FileOutputStream(versionFile);
            IOUtil.writeStr(fos, versionStr);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }

    /**
     * 获取插件版本信息
     * versionStr.split("@").length = 2
     * versionStr.split("@")[0] =   versionName
     * versionStr.split("@")[1] =   versionCode
     *
     * @return versionCode，读取失败时为-1
     */
    public static int getPluginVersion() {
        // Stays -1 when the file is missing, empty, has the wrong number of parts or holds a
        // non-numeric code, since every exception is caught.
        int code = -1;
        FileInputStream fis = null;
        try {
            File file = getVersionFile();
            if (file != null) {
                fis = new FileInputStream(file);
                String versionStr = IOUtil.readStr(fis);
                if (!TextUtils.isEmpty(versionStr)) {
                    // "@" has no special meaning as a regex, so the split is literal. A
                    // versionName that itself contains "@" gives more than two parts, and the
                    // method returns -1.
                    String[] verAry = versionStr.split(VERSION_DIVISION);
                    if (verAry != null && verAry.length == 2) {
                        code = Integer.parseInt(verAry[1]);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(fis);
        }
        return code;
    }

    /**
     * 获取当前安装目录
     */
    public static File getInstallDir() {
        // Returns null if install/ cannot be created; the getters below build install/apk and
        // install/so under it.
        File modulePath = SocolApplication.getApplication().getDir(PLUGIN_ROOT_DIR, Context.MODE_PRIVATE);
        File moduleInstallPath = new File(modulePath, USE_PLUGIN_DIR);
        if (!moduleInstallPath.exists()) {
            if (!moduleInstallPath.mkdirs()) {
                return null;
            }
        }
        return moduleInstallPath;
    }

    /**
     * 获取当前安装apk文件
     */
    public static File getInstallFile() {
        File installDir = getInstallDir();
        // Resolves to install/apk/SocolPlugin.apk, creating install/apk on demand.
        File apkDir = new File(installDir, PLUGIN_APK_SUFFIX);
        if (!apkDir.exists()) {
            apkDir.mkdirs();
        }
        return new File(apkDir, PLUGIN_SOCOL_FILE);
    }

    /**
     * 获取安装目录so文件
     */
    public static File getInstallSoDir() {
        File installDir = getInstallDir();
        // install/so also serves as the native library path of PluginClassLoader.
        File soDir = new File(installDir, PLUGIN_SO_SUFFIX);
        if (!soDir.exists()) {
            soDir.mkdirs();
        }
        return soDir;
    }

    /**
     * 获取升级目录
     */
    public static File getUpdateDir() {
        File modulePath = SocolApplication.getApplication().getDir(PLUGIN_ROOT_DIR, Context.MODE_PRIVATE);
        File moduleUpdatePath = new File(modulePath, UPDATE_PLUGIN_DIR);
        if (!moduleUpdatePath.exists()) {
            if (!moduleUpdatePath.mkdirs()) {
                return null;
            }
        }
        return moduleUpdatePath;
    }


    /**
     * 获取升级文件
     */
    public static File getUpdateFile() {
        // Only builds the path; the file may not exist.
        File updateDir = getUpdateDir();
        return new File(updateDir, PLUGIN_UPDATE_FILE);
    }

    /**
     * 检查是否安装正确
     */
    private static boolean isRightPlugin(File pluginDir) {
        // Valid only when install/apk holds SocolPlugin.apk and install/so holds a .so file.
        // Other entries are ignored.
        if (pluginDir != null && pluginDir.exists()) {
            //校验目录是否合格
            File[] subFiles = pluginDir.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                boolean findApk = false;
                boolean findSo = false;
                for (File subDir : subFiles) {
                    // Empty subdirectories are skipped before their names are checked.
                    if (subDir.isDirectory() && subDir.list().length > 0) {
                        if (subDir.getName().equals(PLUGIN_APK_SUFFIX) && new File(subDir, PLUGIN_SOCOL_FILE).exists()) {
                            findApk = true;
                        }
                        // The filter tests the suffix "so" with no dot before it.
                        if (subDir.getName().equals(PLUGIN_SO_SUFFIX) && subDir.list((dir, name) -> name.endsWith(PLUGIN_SO_SUFFIX)).length > 0) {
                            findSo = true;
                        }
                    }
                }
                if (findApk && findSo) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 安装整个APK
     *
     * @return 读取升级包或拷贝apk失败时为false
     */
    private static boolean install(File srcFile) {
        // A null or missing source returns false without touching the current install.
        if (srcFile != null && srcFile.exists()) {
            File installDir = InstallHelper.getInstallDir();
            //校验文件是否存在，存在则删除
            if (installDir != null && installDir.exists()) {
                // The whole install directory is wiped so no libraries from the previous version
                // remain; the next two getters recreate install/apk and install/so.
                IOUtil.deleteFileOrDir(installDir);
            }
            File installPluginFile = InstallHelper.getInstallFile();
            File installPluginSo = InstallHelper.getInstallSoDir();
            ZipInputStream zin = null;
            try {
                //挑选符合条件的so文件进行拷贝
                ABI systemArch = ABI.getSystemArch();
                zin = new ZipInputStream(new FileInputStream(srcFile));
                // Entries are read in sequence once each; only file entries under lib/ are
                // considered, and everything else is skipped.
                for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
                    if (!ze.isDirectory()) {
                        final String itemName = ze.getName();
                        if (itemName.startsWith("lib/")) {
                            //lib/pathname
                            int index = itemName.lastIndexOf("/");
                            if (index > 0) {
                                String soDir = itemName.substring(0, index);
                                ABI abi = ABI.fastValueOfSoDir(soDir);
                                //仅保证平台支持的arm 和 系统arm 两种so库进行支持
                                if (abi == ABI.ARM || abi == systemArch) {
                                    File dstFull = new File(installPluginSo, itemName.substring(index + 1));
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(dstFull);
                                        // A ZipInputStream ends its reads at the end of the
                                        // current entry, so only this library is copied, and zin
                                        // stays open for getNextEntry.
                                        IOUtil.copy(zin, fos);
                                    } finally {
                                        IOUtil.closeQuietly(fos);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                IOUtil.closeQuietly(zin);
            }
            //拷贝apk
            if (installPluginFile.exists()) {
                IOUtil.deleteFileOrDir(installDir);
            }
            FileOutputStream fout = null;
            InputStream in = null;
            try {
                in = new FileInputStream(srcFile);
                fout = new FileOutputStream(installPluginFile);
                IOUtil.copy(in, fout);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                IOUtil.closeQuietly(in);
                IOUtil.closeQuietly(fout);
            }
            // Reached only after both the library extraction and the apk copy completed without an
            // IOException.
            return true;
        }
        return false;
    }

    /**
     * Adds a "lib" prefix and a ".so" suffix when missing: "foo" and "libfoo" both give
     * install/so/libfoo.so, and "foo.so" gives libfoo.so.
     */
    public static File findLibrary(String libName) {
        File libDir = getInstallSoDir();
        String libFileName = (libName.startsWith("lib") ? libName : "lib" + libName);
        boolean isSoName = libFileName.endsWith(".so");
        return new File(libDir, isSoName ? libFileName : libFileName + ".so");
    }
}
