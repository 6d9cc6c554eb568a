/*
 * Carries the outcome of one data call. Flag 1 means success; any other value means failure, with
 * a message. fail builds flag 0 with an empty item list.
 */
package com.beltetix.kmf.android.data.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据访问结果: flag 1 = done, otherwise failed with a message; items is never null.
 */
public class DaoResult {
	private int flag;
	private String message;
	private List<Map> items;

	public DaoResult(int flag, String message, List<Map> items) {
		this.flag = flag;
		this.message = message;
		this.items = items == null ? new ArrayList<Map>() : items;
	}

	public static DaoResult fail(String message) {
		return new DaoResult(0, message, null);
	}

	public int getFlag() {
		return flag;
	}

	public String getMessage() {
		return message;
	}

	public List<Map> getItems() {
		return items;
	}
}
