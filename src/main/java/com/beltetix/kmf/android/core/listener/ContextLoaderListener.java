/*
 * Boots the framework from the config asset. It needs the Android context already registered as
 * the context bean. It publishes the split settings as beans, points CoreContext.BASE_PATH at the
 * app's files directory, creates the databases folder and then starts DataContext.
 * contextDestroyed only closes DataContext's user database.
 */
package com.beltetix.kmf.android.core.listener;

import android.content.Context;

import com.beltetix.kmf.android.core.bean.Bean;
import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.data.context.DataContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 上下文监听: CoreContext hands the Android context in as bean "context" while these run.
 * Settings come from assets/kmf/config.properties: "core.*" keys make the "coreConfig" bean,
 * "logger.*" keys the "loggerConfig" bean.
 */
public class ContextLoaderListener {
	public static final String CONFIG_FILE = "kmf/config.properties";

	public static void contextInitialized() {
		Context context = (Context) CoreContext.getBean("context").getInstance();
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try {
				// Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
				// assumes, so non-Latin values in the file survive.
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + CONFIG_FILE, e);
		}
		Map<String, String> coreConfig = new HashMap<String, String>();
		Map<String, String> loggerConfig = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("core.")) {
				// substring(5) drops the five-character prefix, so core.package becomes package;
				// keys with neither prefix are ignored.
				coreConfig.put(key.substring(5), properties.getProperty(key));
			} else if (key.startsWith("logger.")) {
				loggerConfig.put(key.substring(7), properties.getProperty(key));
			}
		}
		CoreContext.setBean("coreConfig", singleton(coreConfig));
		CoreContext.setBean("loggerConfig", singleton(loggerConfig));

		// Must be set before DataContext runs any query, because the bank and user database paths
		// and DiskImageCache's folder are built from it.
		CoreContext.BASE_PATH = context.getFilesDir().getAbsolutePath();
		new File(CoreContext.BASE_PATH + "/" + coreConfig.get("package") + "/databases/").mkdirs();
		// Given the application context rather than the caller's, so DataContext can keep it
		// beyond any single screen.
		DataContext.initialize(context.getApplicationContext(), coreConfig);
	}

	public static void contextDestroyed() {
		DataContext.destroy();
	}

	private static Bean singleton(Object object) {
		Bean bean = new Bean();
		bean.setSingleton(true);
		bean.setObject(object);
		return bean;
	}
}
