/*
 * Sends each log message to Android logcat under the tag "logger" and also, on a background
 * thread, to a java.util.logging logger. getLogger creates one shared instance and runs init,
 * which reads config maps from CoreContext, sets the file logger's level and closes and removes
 * its existing handlers. Each level method writes to logcat at once, then queues the message; a
 * worker thread drains the queue and exits when it is empty.
 */
package com.beltetix.kmf.android.core.log;

import android.util.Log;

import com.beltetix.kmf.android.core.context.CoreContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;

public class Logger {
	private ConcurrentLinkedQueue<LoggerBean> loggerQueue =  new ConcurrentLinkedQueue<LoggerBean>(); 
	private java.util.logging.Logger fileLogger;
	private boolean isRunning = false;
	private static Logger logger;

	/**
	 * Creates and initialises the instance on the first call; later calls return the same object.
	 */
	public static Logger getLogger() {
		if (logger == null) {
			logger = new Logger();
			logger.init();
		}
		return logger;
	}
	
	public Logger(){
	}
	
	public void init() {
		Map<String, String> map = (Map<String, String>) CoreContext.getBean("loggerConfig")
				.getInstance();
		if (map == null) {
			map = new HashMap<String, String>();
		}
		// These entries are read for validation only; their values are not used further
		((Map<String, String>) CoreContext.getBean("coreConfig")
				.getInstance()).get("package").toString();
		fileLogger = java.util.logging.Logger.getLogger(this.getClass()
				.getName());
		String levelValue = "debug";
		if(map.get("level") != null){
			levelValue = map.get("level").toString();
		}
		
		// fileUrl has no default, so a missing entry makes toString throw and init fails.
		map.get("fileUrl").toString();
		if(map.get("limit") != null){
			Integer.parseInt(map.get("limit").toString());
		}
		if(map.get("dateInter") != null){
			Integer.parseInt(map.get("dateInter").toString());
		}

		// Maps "warn" to WARNING and "error" to SEVERE; any other value, including the default
		// "debug", gives INFO.
		if (levelValue != null && !levelValue.equals("info")) {
			if (levelValue.equals("warn")) {
				fileLogger.setLevel(Level.WARNING);
			} else if (levelValue.equals("error")) {
				fileLogger.setLevel(Level.SEVERE);
			} else {
				fileLogger.setLevel(Level.INFO);
			}
		} else {
			fileLogger.setLevel(Level.INFO);
		}

		Handler[] handlers = fileLogger.getHandlers();
		for(Handler handler : handlers){
			handler.close();
			fileLogger.removeHandler(handler);
		}
	}

	/**
	 * Verbose and debug reach the file logger at INFO, so an INFO level lets them through.
	 */
	public void verbose(String str) {
		Log.v("logger", str);
		this.saveLogToFile(Level.INFO, str);
	}

	public void debug(String str) {
		Log.d("logger", str);
		this.saveLogToFile(Level.INFO, str);
	}

	public void info(String str) {
		Log.i("logger", str);
		this.saveLogToFile(Level.INFO, str);
	}

	public void warn(String str) {
		Log.w("logger", str);
		this.saveLogToFile(Level.WARNING, str);
	}

	public void error(String str) {
		Log.e("logger", str);
		this.saveLogToFile(Level.SEVERE, str);
	}

	/**
	 * Synchronized with stopWhenEmpty, so a message added while the worker exits is either drained
	 * by it or starts a new thread.
	 */
	private synchronized void saveLogToFile(Level level, String str) {
		loggerQueue.add(new LoggerBean(level,str));
		if(!isRunning){
			isRunning = true;
			new Thread(new Runnable(){

				@Override
				public void run() {
					// The worker stops once the queue is empty and clears isRunning in the same
					// locked step, so the next message starts a new one.
					while(!stopWhenEmpty()){
						LoggerBean loggerBean = loggerQueue.poll();
						if(loggerBean != null){
							fileLogger.log(loggerBean.getLevel(), loggerBean.getMessage());
						}
					}
				}
				
			}).start();
		}
	}

	/**
	 * With one item left, this returns false; once that item is polled, it clears isRunning and
	 * returns true.
	 */
	private synchronized boolean stopWhenEmpty() {
		isRunning = !loggerQueue.isEmpty();
		return !isRunning;
	}
	
	
	private class LoggerBean{
		private Level level;
		private String message;
		
		public LoggerBean(Level level,String message){
			this.level = level;
			this.message = message;
		}

		public Level getLevel() {
			return level;
		}

		public String getMessage() {
			return message;
		}
		
	}
}
