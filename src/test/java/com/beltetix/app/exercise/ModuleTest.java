/*
 * Covers the home grid and the screens behind it. Every grid cell has an icon and starts the
 * activity named by its iphone_classname entry. The six module screens list books with done/total
 * counts, and a book opens either its chapter detail or a chapter list. Some tests write straight
 * into the app's SQLite files under CoreContext.BASE_PATH, adding books or replacing the favourite
 * table, and then check what the screens derive from that. openModule clicks a grid cell and
 * starts the screen it asked for, and row builds one list row from its adapter.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltetix.app.exercise.activity.ChapterListActivity;
import com.beltetix.app.exercise.activity.ChapterListDetailActivity;
import com.beltetix.app.exercise.activity.testdetail.TestReadActivity;
import com.beltetix.kmf.android.core.context.CoreContext;
import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.Map;

/** The home grid, the module screens, the chapter list and detail. */
public class ModuleTest extends AppTestCase {
    /**
     * These are the titles of the module screens at grid positions 0 to 5, in grid order.
     */
    static final String[] TITLES = {"专项练习", "章节练习", "考点汇总", "历年真题", "最新押题", "必考考点"};

    static Activity openModule(Activity home, int position) throws Exception {
        clickItem((GridView) home.findViewById(R.id.gridview), position);
        return next(home);
    }

    /**
     * The row is built with getView and no recycled view, so rows off screen work too. Building a
     * row also runs whatever query its adapter needs, which the last test relies on.
     */
    static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list_view);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void gridOpensEachModuleByClassName() throws Exception {
        Activity home = launch();
        GridView grid = home.findViewById(R.id.gridview);
        // There are eight cells: the six modules plus the two libraries.
        assertEquals(8, grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertNotNull("icon of cell " + i, ((ImageView) cell.findViewById(R.id.img_shoukuan)).getDrawable());
            clickItem(grid, i);
            // getNextStartedActivity removes one intent from Robolectric's queue per call, so each
            // check sees only its own click's intent.
            assertEquals(((Map) grid.getAdapter().getItem(i)).get("iphone_classname"),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void moduleScreensListBooksWithCounts() throws Exception {
        Activity home = launch();
        for (int i = 0; i < TITLES.length; i++) {
            Activity module = openModule(home, i);
            assertEquals(TITLES[i], text(module, R.id.title_text));
            View first = row(module, 0);
            // The count is done/total: nothing done yet, and at least one question, as in "0/12".
            assertTrue(text(first, R.id.all_count).matches("0/[1-9][0-9]*"));
            assertEquals("0道", text(first, R.id.error_count));
            module.finish();
        }
    }

    @Test
    public void bookWithItsOwnChapterOpensDetailOtherwiseChapterList() throws Exception {
        // Book 0 has a single chapter and opens its detail; book 1 has several and opens a chapter
        // list.
        Activity books = openModule(launch(), 1);
        clickItem((ListView) books.findViewById(R.id.list_view), 0);
        Activity detail = next(books);
        assertTrue(detail instanceof ChapterListDetailActivity);
        assertEquals("第一章 人力资源规划", text(detail, R.id.titleTextView));

        clickItem((ListView) books.findViewById(R.id.list_view), 1);
        Activity chapters = next(books);
        assertTrue(chapters instanceof ChapterListActivity);
        assertEquals("第二章 招聘与配置", text(chapters, R.id.title_text));
        assertEquals("第一节 招聘计划", text(row(chapters, 0), R.id.item_name));
        assertEquals("0/5", text(row(chapters, 0), R.id.all_count));
        assertEquals("0/3", text(row(chapters, 1), R.id.all_count));
        clickItem((ListView) chapters.findViewById(R.id.list_view), 1);
        assertEquals("第二节 员工配置", text(next(chapters), R.id.titleTextView));
    }

    @Test
    public void chapterDetailListsTypesAndGuardsRandomTest() throws Exception {
        Activity detail = openFirstChapter();
        String[] types = {"单选题", "多选题", "判断题", "简答题"};
        String[] counts = {"0/12", "0/3", "0/3", "0/2"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], text(row(detail, i), R.id.item_name));
            assertEquals(counts[i], text(row(detail, i), R.id.all_count));
        }
        click(detail.findViewById(R.id.random));
        // Without VIP, the random test button prompts for login.
        assertTrue(dialogText().startsWith("您未登录"));

        setVip("13800000001");
        click(detail.findViewById(R.id.random));
        assertTrue(next(detail) instanceof TestReadActivity);
    }

    @Test
    public void keyPointBooksHideRandomAndErrors() throws Exception {
        Activity books = openModule(launch(), 2);
        clickItem((ListView) books.findViewById(R.id.list_view), 0);
        Activity detail = next(books);
        // INVISIBLE, not GONE, so these layouts keep their space on screen.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.randomLayout).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.favorites).getVisibility());
    }

    /**
     * Opens an app database file directly by its path under BASE_PATH; the caller must close it.
     */
    static SQLiteDatabase database(String name) {
        return SQLiteDatabase.openDatabase(CoreContext.BASE_PATH + "/info.ishared.qyrlzys3/databases/" + name, null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /** A tapped book opens its detail with the share of its questions done; none yet gives 0. */
    @Test
    public void booksOpenTheirDetailWithTheirDoneRatio() throws Exception {
        Activity home = launch();
        SQLiteDatabase bank = database("exercise.db");
        // Two books with one chapter each and no questions are added, both with sort 9. The check
        // for modules 0 and 4 below expects them as those modules' last rows.
        bank.execSQL("INSERT INTO book (id, kind, dimname, name, type, sort) VALUES (90, 'sprint', NULL, '2026年押题卷二', 1, 9)");
        bank.execSQL("INSERT INTO chapter (id, book_id, name, sort) VALUES (90, 90, '2026年押题卷二', 1)");
        bank.execSQL("INSERT INTO book (id, kind, dimname, name, type, sort) VALUES (91, 'special', 'special', '劳动关系专项', 1, 9)");
        bank.execSQL("INSERT INTO chapter (id, book_id, name, sort) VALUES (91, 91, '劳动关系专项', 1)");
        bank.close();
        for (int i = 0; i < TITLES.length; i++) {
            Activity module = openModule(home, i);
            ListView list = module.findViewById(R.id.list_view);
            Map book = (Map) list.getAdapter().getItem(0);
            Map<String, String> record = new HashMap<>();
            // Records one right answer per module against its first book, with test ids "10" to
            // "15".
            record.put("test_id", "1" + i);
            record.put("is_right", "1");
            record.put("book_id", "" + book.get("id"));
            record.put("dataBaseName", "userdb");
            DataContext.getContext().doBexById("record_add", record);
            clickItem(list, 0);
            Map param = (Map) shadowOf(module).getNextStartedActivity().getSerializableExtra("param");
            int count = (Integer) book.get("count");
            // The ratio is 100 divided by the book's question count. It uses integer division
            // except at position 3, which uses float. With 12 questions that gives "8" at most
            // positions and "8.333333" at position 3.
            assertEquals(TITLES[i], i == 3 ? "" + 100f / count : "" + 100 / count, param.get("ratio"));
            // The last row in modules 0 and 4 is a book added above. It must still open a detail,
            // with ratio "0" because nothing in it was done.
            if (i == 0 || i == 4) {
                clickItem(list, list.getCount() - 1);
                Intent empty = shadowOf(module).getNextStartedActivity();
                assertEquals(ChapterListDetailActivity.class.getName(), empty.getComponent().getClassName());
                assertEquals("0", ((Map) empty.getSerializableExtra("param")).get("ratio"));
            }
            module.finish();
        }
    }

    /** A user database whose favourites table lacks the columns the counts read. */
    @Test
    public void failedCountQueriesAreReportedNotFatal() throws Exception {
        launch();
        SQLiteDatabase userdb = database("userdb");
        // The favourite table is replaced by one without the columns the count queries read, and
        // the relaunch makes the screens run those queries.
        userdb.execSQL("DROP TABLE favorite");
        userdb.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, test_id TEXT)");
        userdb.close();
        Activity home = launch();
        // The home counts still show all 46 questions as unanswered.
        assertEquals("46", text(home, R.id.noneCountTextView));
        for (int i = 0; i < TITLES.length; i++) {
            Activity module = openModule(home, i);
            // Building the first row runs the per-book count, and its failure shows as a dialog
            // with an empty title instead of a crash.
            row(module, 0);
            assertEquals("|my_bookcount_list错误", dialogText());
            module.finish();
        }
        Activity books = openModule(home, 1);
        clickItem((ListView) books.findViewById(R.id.list_view), 1);
        Activity chapters = next(books);
        // A chapter row runs the per-chapter count, which fails and is reported the same way.
        row(chapters, 0);
        assertEquals("|my_chaptercount_list错误", dialogText());
        clickItem((ListView) chapters.findViewById(R.id.list_view), 0);
        // A detail row runs the per-type count, which is reported as a dialog as well.
        row(next(chapters), 0);
        assertEquals("|my_chaptertypecount_list", dialogText());
    }
}
