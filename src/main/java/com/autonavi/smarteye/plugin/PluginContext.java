/*
 * Wraps a host Context with theme resource 0 and hands out a PluginClassLoader for the apk,
 * parented to the host's class loader.
 */
package com.autonavi.smarteye.plugin;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.io.File;

/**
 * ClassLoader Context
 */
public class PluginContext extends ContextThemeWrapper {


    final PluginClassLoader classLoader;

    public PluginContext(File apk, Context context) {
        super(context, 0);
        classLoader = new PluginClassLoader(apk, context.getClassLoader());
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }


}
