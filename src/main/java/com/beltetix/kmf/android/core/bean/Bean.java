package com.beltetix.kmf.android.core.bean;

/**
 * bean包装对象: holds one object registered in CoreContext under a name.
 */
public class Bean {
	private boolean singleton;
	private Object object;

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/**
	 * 获取bean实例
	 */
	public Object getInstance() {
		return object;
	}
}
