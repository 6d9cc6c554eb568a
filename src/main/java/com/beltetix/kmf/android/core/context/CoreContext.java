/*
 * Keeps a process-wide, thread-safe registry of Bean wrappers keyed by name. It offers plain
 * lookup, lookup that throws when the name is absent, and insertion that skips null names or
 * beans. Around initialization and destruction, the Android Context is registered under "context"
 * only while ContextLoaderListener runs, then removed.
 */
package com.beltetix.kmf.android.core.context;

import android.content.Context;

import com.beltetix.kmf.android.core.bean.Bean;
import com.beltetix.kmf.android.core.listener.ContextLoaderListener;
import com.beltetix.kmf.android.core.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 核心上下文
 */
public class CoreContext{
	public static String BASE_PATH = "";
	
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why setBean checks both.
	 */
	private static ConcurrentHashMap<String, Bean> beans = new ConcurrentHashMap<String, Bean>();
	
	/**
	 * 根据bean名称获取bean包装对象
	 */
	public static Bean getBean(String beanName){
		return beans.get(beanName);
	}
	
	/**
	 * 根据bean名称获取bean包装对象，当bean为null则抛出异常
	 */
	public static Bean getBeanNotNull(String beanName) throws Exception{
		Bean bean = getBean(beanName);
		if(bean == null){
			throw new Exception("没有找到bean对象"+beanName+"，请检查!");
		}
		return bean;
	}
	
	/**
	 * 添加bean缓存
	 */
	public static void setBean(String beanName, Bean bean){
		if(beanName != null && bean != null){
			beans.put(beanName, bean);
		}
	}
	
	/**
	 * 获取日志对象
	 */
	public static Logger getLogger(){
		return Logger.getLogger();
	}
	
	/**
	 * 初始化上下文
	 */
	public static void contextInitialize(Context c){
		Bean bean = new Bean();
		bean.setSingleton(true);
		bean.setObject(c);
		// The context can be looked up only during the listener call; any lookup of "context"
		// afterwards returns null.
		beans.put("context", bean);
		ContextLoaderListener.contextInitialized();
		beans.remove("context");
	}
	
	/**
	 * 销毁上下文
	 */
	public static void contextDestroyed(Context c){
		Bean bean = new Bean();
		bean.setSingleton(true);
		bean.setObject(c);
		beans.put("context", bean);
		ContextLoaderListener.contextDestroyed();
		beans.remove("context");
	}
}
