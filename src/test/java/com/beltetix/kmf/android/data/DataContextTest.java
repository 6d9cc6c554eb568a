/*
 * Robolectric tests that start CoreContext with the test application before each test and then
 * check, through DataContext.doBexById, what the data layer gives back. They cover registered
 * config beans, the Java types of row values, how parameters are bound, failure results, routing
 * by id and lazy creation of the user database. Each test sends an id with a "key=value&..."
 * string or a Map and reads the flag, message and item rows of the returned DaoResult.
 */
package com.beltetix.kmf.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The kmf framework: settings beans, logger, and the rules DataContext keeps. */
@RunWith(RobolectricTestRunner.class)
public class DataContextTest {
    private Context context;

    @Before
    public void initialize() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so the coreConfig and loggerConfig beans the helpers read exist
        // in each one.
        CoreContext.contextInitialize(context);
    }

    private static DaoResult bex(String id, String params) {
        return DataContext.getContext().doBexById(id, params);
    }

    private static Map config() {
        return (Map) CoreContext.getBean("coreConfig").getInstance();
    }

    private static File databases() {
        // For package "info.ishared.qyrlzys3" this is BASE_PATH +
        // "/info.ishared.qyrlzys3/databases/".
        return new File(CoreContext.BASE_PATH + "/" + config().get("package") + "/databases/");
    }

    @Test
    public void contextRegistersSettingsAndLogger() {
        assertEquals("info.ishared.qyrlzys3", config().get("package"));
        assertNotNull(((Map) CoreContext.getBean("loggerConfig").getInstance()).get("fileUrl"));
        assertNull("the Android context is only lent while the listener runs", CoreContext.getBean("context"));
        assertTrue(databases().isDirectory());

        // The row is written before a destroy and initialize cycle, and the count read afterwards
        // must be 1, so user data has to outlive a restart of the context.
        bex("record_add", "dataBaseName=userdb&test_id=7&is_right=1");
        CoreContext.contextDestroyed(context);
        CoreContext.contextInitialize(context);
        // assertEquals(1, Object) boxes 1 to Integer, so the count passes only if it is an
        // Integer, not a Long or a String.
        assertEquals(1, bex("record_count", "dataBaseName=userdb").getItems().get(0).get("count"));
    }

    @Test
    public void rowsCarryTheTypesCallersCastTo() {
        Map row = bex("common_chaptertype_list", "a=1").getItems().get(0);
        assertEquals(Integer.valueOf(1), row.get("id"));
        // id comes back as Integer but test_type as String, so each column keeps its own type
        // rather than one type for all.
        assertEquals("1", row.get("test_type"));
        assertEquals("单选题", row.get("type_name"));
        assertEquals(Integer.valueOf(12), row.get("count"));
        assertEquals("20260101", bex("system_param_query", "param_name=dbdate").getItems().get(0).get("param_value"));
    }

    @Test
    public void valuesAreBoundNotPasted() {
        // The quote-laden value must match nothing: it counts as one literal value, not as SQL
        // text.
        assertEquals(0, bex("test_list", "a=1' OR '1'='1&b=1").getItems().size());
        // The quoted list '101','205' yields two rows, so it is split into separate bound values.
        assertEquals(2, bex("favorite_list_globe", "a=1&b='101','205'").getItems().size());
        // An empty list is not an error: flag 1 with zero rows.
        DaoResult none = bex("favorite_list_globe", "a=1&b=");
        assertEquals(1, none.getFlag());
        assertEquals(0, none.getItems().size());
        assertEquals(0, bex("favorite_list_globe", "a=1&b='101') OR ('1'='1").getItems().size());
    }

    @Test
    public void failingQueryGivesFlagZeroAndNoRows() {
        Map favourite = new HashMap();
        favourite.put("type", "1");
        DaoResult result = DataContext.getContext().doBexById("favorite_add", favourite);
        assertEquals(0, result.getFlag());
        assertTrue(result.getMessage().length() > 0);
        assertEquals(0, result.getItems().size());
        assertEquals(0, bex("no_such_id", "").getFlag());
    }

    @Test
    public void routesByIdNotByDatabaseName() {
        // Port 9 on loopback is expected to refuse the connection, which gives the fixed "cannot
        // connect" message below.
        config().put("serverUrl", "http://127.0.0.1:9/");
        Map favourite = new HashMap();
        favourite.put("test_id", "101");
        favourite.put("type", "1");
        favourite.put("dataBaseName", "userdb");
        DaoResult result = DataContext.getContext().doBexById("user_favorite_add", favourite);
        assertEquals(0, result.getFlag());
        assertEquals("无法连接服务器，请稍后再试", result.getMessage());
        // The favourite must not appear locally, so a user_ id goes to the server even when
        // dataBaseName names the local userdb.
        assertEquals(0, bex("favorite_list_byType", "dataBaseName=userdb&a=1").getItems().size());
    }

    @Test
    public void userDatabaseIsMadeOnFirstUse() {
        File userdb = new File(databases(), "userdb");
        assertFalse(userdb.exists());
        Map counts = bex("record_count", "dataBaseName=userdb").getItems().get(0);
        // favoriteCount is compared with a boxed Integer 0 and must exist on the very first query,
        // before any write.
        assertEquals(0, counts.get("favoriteCount"));
        assertTrue(userdb.exists());
    }
}
