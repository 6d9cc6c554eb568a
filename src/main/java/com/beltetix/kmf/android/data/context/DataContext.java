/*
 * Loads every data call definition from the bex asset once, then executes calls by id. SQL calls
 * have their #{} placeholders turned into bound ? parameters and run against the question bank or
 * the user database. Server calls are posted as forms, and their JSON answer becomes rows. Every
 * path ends in a DaoResult, with SQL, asset and network failures turned into flag 0. The user
 * database stays open and shared across calls, while the bank is opened and closed on each call.
 */
package com.beltetix.kmf.android.data.context;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.data.bean.DaoResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据上下文: runs a bex (a named data call defined in assets/kmf/bex.xml) where its definition
 * says: "bank" (the question bank, BASE_PATH/&lt;package&gt;/databases/&lt;databaseName&gt;),
 * "userdb" (the user's own records, made on first use) or "server" (HTTP, to coreConfig's
 * serverUrl). SQL takes its values as parameters: #{name} binds one value and #{name*} binds each
 * item of a quoted list such as '7','9'.
 */
public class DataContext {
	/**
	 * Group 1 is the parameter name and group 2 is either * or empty: #{a} gives a with no star,
	 * #{ids*} gives ids with a star.
	 */
	private static final Pattern PARAM = Pattern.compile("#\\{(\\w+)(\\*?)\\}");
	/**
	 * The only instance; it stays null until initialize succeeds, so getContext returns null
	 * before startup.
	 */
	private static DataContext context;

	private final Context appContext;
	private final Map<String, String> coreConfig;
	/**
	 * Maps each bex id to its source and statement text; the text is not used for server calls.
	 */
	private final Map<String, String[]> bexes = new HashMap<String, String[]>();
	/**
	 * Opened lazily and kept open; destroy closes it and sets it to null, so the next userdb call
	 * reopens it.
	 */
	private SQLiteDatabase userDb;

	private DataContext(Context appContext, Map<String, String> coreConfig) throws Exception {
		this.appContext = appContext;
		this.coreConfig = coreConfig;
		InputStream in = appContext.getAssets().open("kmf/bex.xml");
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "bex".equals(parser.getName())) {
					String id = parser.getAttributeValue(null, "id");
					String source = parser.getAttributeValue(null, "source");
					// nextText returns the element's text and moves to its end tag; a repeated id
					// replaces the earlier definition.
					bexes.put(id, new String[]{source, parser.nextText().trim()});
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Called by ContextLoaderListener.contextInitialized.
	 */
	public static synchronized void initialize(Context appContext, Map<String, String> coreConfig) {
		// Closes any earlier instance's user database first; if reading the asset then fails, the
		// old instance stays in place with its database closed.
		destroy();
		try {
			context = new DataContext(appContext, coreConfig);
		} catch (Exception e) {
			throw new IllegalStateException("can't read kmf/bex.xml", e);
		}
	}

	/**
	 * Called by ContextLoaderListener.contextDestroyed: closes the user database.
	 */
	public static synchronized void destroy() {
		// The instance itself is kept, so calls still work after destroy and userdb calls reopen
		// the file.
		if (context != null && context.userDb != null) {
			context.userDb.close();
			context.userDb = null;
		}
	}

	public static DataContext getContext() {
		return context;
	}

	/**
	 * @param params "k=v&amp;k=v", plain concatenation (values are not encoded)
	 */
	public DaoResult doBexById(String id, String params) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Example: dataBaseName=userdb&a=1 gives dataBaseName to userdb and a to 1. A pair without
		// = maps to the empty string, and empty pairs from && are skipped. Only the first =
		// splits, so a=x=y gives a to x=y. The LinkedHashMap keeps this order for server posts.
		for (String pair : params.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return doBexById(id, map);
	}

	public DaoResult doBexById(String id, Map params) {
		String[] bex = bexes.get(id);
		if (bex == null) {
			return DaoResult.fail("没有定义的数据调用: " + id);
		}
		if ("server".equals(bex[0])) {
			return callServer(id, params);
		}
		try {
			if ("userdb".equals(bex[0])) {
				return run(openUserDb(), bex[1], params);
			}
			// Any source other than server or userdb, including a misspelled one, runs against the
			// bank.
			SQLiteDatabase bank = openBank();
			try {
				return run(bank, bex[1], params);
			} finally {
				bank.close();
			}
		} catch (RuntimeException e) {
			return DaoResult.fail(id + ": " + e.getMessage());
		}
	}

	private String databaseFolder() {
		return CoreContext.BASE_PATH + "/" + coreConfig.get("package") + "/databases/";
	}

	/**
	 * Opened for each call, so a bank file replaced by an update is read by the next query. On
	 * first run the bank is made from the schema and sample data in assets.
	 */
	private SQLiteDatabase openBank() {
		File file = new File(databaseFolder() + coreConfig.get("databaseName"));
		if (!file.exists()) {
			// The bank is built under a .tmp name and renamed only after both scripts have run, so
			// an interrupted first run never leaves a partial bank under the real name; a leftover
			// .tmp from such a run is deleted first.
			File temp = new File(file.getPath() + ".tmp");
			temp.delete();
			temp.getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(temp, null);
			try {
				db.beginTransaction();
				executeScript(db, "kmf/bank-schema.sql");
				executeScript(db, "kmf/bank-data.sql");
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				db.close();
			}
			temp.renameTo(file);
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private synchronized SQLiteDatabase openUserDb() {
		if (userDb == null) {
			File file = new File(databaseFolder() + "userdb");
			file.getParentFile().mkdirs();
			userDb = SQLiteDatabase.openOrCreateDatabase(file, null);
			// Runs on every open, not only when the file is new, so the schema script must succeed
			// against an existing database.
			executeScript(userDb, "kmf/userdb-schema.sql");
		}
		return userDb;
	}

	/**
	 * Runs the statements of an asset script; each ends with ";" at the end of a line.
	 */
	private void executeScript(SQLiteDatabase db, String asset) {
		// Splits on a semicolon followed by optional whitespace and a line break; a semicolon in
		// the middle of a line stays inside its statement, and blank pieces are skipped.
		for (String statement : readAsset(asset).split(";\\s*\\n")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	private String readAsset(String asset) {
		try {
			InputStream in = appContext.getAssets().open(asset);
			try {
				return new String(readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + asset, e);
		}
	}

	private static DaoResult run(SQLiteDatabase db, String sql, Map params) {
		final List<String> args = new ArrayList<String>();
		StringBuffer bound = new StringBuffer();
		Matcher m = PARAM.matcher(sql);
		// Example: WHERE a=#{a} AND id IN (#{ids*}), with a=1 and ids='7','9', becomes WHERE a=?
		// AND id IN (?,?) with the arguments 1, 7, 9. A missing single parameter binds NULL.
		while (m.find()) {
			Object value = params.get(m.group(1));
			if (m.group(2).length() == 0) {
				args.add(value == null ? null : value.toString());
				// The replacements contain only ? and commas, so the special handling of $ and
				// backslash in appendReplacement never comes into play.
				m.appendReplacement(bound, "?");
				continue;
			}
			StringBuilder marks = new StringBuilder();
			for (String item : (value == null ? "" : value.toString()).split(",")) {
				item = item.trim();
				// Each item loses one pair of surrounding single quotes; a lone quote is kept as
				// it is, and empty items add no placeholder.
				if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
					item = item.substring(1, item.length() - 1);
				}
				if (item.length() > 0) {
					args.add(item);
					marks.append(marks.length() == 0 ? "?" : ",?");
				}
			}
			m.appendReplacement(bound, marks.toString());
		}
		m.appendTail(bound);
		String statement = bound.toString();

		// Only text starting with SELECT, in any letter case, is read as a query. Everything else
		// runs as an update; its row count is dropped, and it reports flag 1 unless it throws.
		if (!statement.trim().toUpperCase().startsWith("SELECT")) {
			SQLiteStatement st = db.compileStatement(statement);
			try {
				for (int i = 0; i < args.size(); i++) {
					if (args.get(i) == null) {
						st.bindNull(i + 1);
					} else {
						// Every value binds as text, so SQLite's column affinity decides whether
						// it is compared as a number.
						st.bindString(i + 1, args.get(i));
					}
				}
				st.executeUpdateDelete();
			} finally {
				st.close();
			}
			return new DaoResult(1, "", null);
		}

		// Binding happens inside the cursor factory because rawQuery's String[] arguments reject
		// null; this way a null value binds SQL NULL, as it does on the update path.
		Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.size(); i++) {
					if (args.get(i) == null) {
						query.bindNull(i + 1);
					} else {
						query.bindString(i + 1, args.get(i));
					}
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, statement, null, null);
		List<Map> rows = new ArrayList<Map>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Keys are column names, so two columns with the same name leave only the
					// later one.
					row.put(cursor.getColumnName(i), value(cursor, i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return new DaoResult(1, "", rows);
	}

	/**
	 * INTEGER columns give Integer (Long past int range), TEXT gives String.
	 */
	private static Object value(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				return null;
			case Cursor.FIELD_TYPE_INTEGER:
				long v = cursor.getLong(i);
				// For example, 42 fits and becomes Integer 42, while 3000000000 changes when cast
				// to int and so stays a Long; FLOAT and other types fall through to getString.
				if (v == (int) v) {
					return Integer.valueOf((int) v);
				}
				return Long.valueOf(v);
			default:
				return cursor.getString(i);
		}
	}

	/**
	 * POST serverUrl + "bex/" + id, the params form-encoded; the answer is JSON
	 * {"flag":1,"message":"","items":[{...}]} whose values are strings.
	 */
	private DaoResult callServer(String id, Map params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Object o : params.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Null values are left out and the others are URL-encoded, so a=1 and b=x y post
				// as a=1&b=x+y.
				if (entry.getValue() != null) {
					body.append(body.length() == 0 ? "" : "&")
							.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
				}
			}
			// serverUrl must end with a slash, because only bex/ and the id are appended to it.
			conn = (HttpURLConnection) new URL(coreConfig.get("serverUrl") + "bex/" + id).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return DaoResult.fail("服务器错误: " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			in.close();
			List<Map> rows = new ArrayList<Map>();
			JSONArray items = json.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
					String key = keys.next();
					// Every non-null value becomes its string form, so numbers and nested JSON
					// arrive as text.
					row.put(key, item.isNull(key) ? null : item.get(key).toString());
				}
				rows.add(row);
			}
			return new DaoResult(json.optInt("flag", 0), json.optString("message", ""), rows);
		} catch (Exception e) {
			// Connection, I/O and JSON errors all collapse into this one message, and the cause is
			// not kept.
			return DaoResult.fail("无法连接服务器，请稍后再试");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
