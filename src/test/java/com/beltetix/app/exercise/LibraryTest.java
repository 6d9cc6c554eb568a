/*
 * Exercises the favourites library, the error library and the chapter-level reviews. practise
 * leaves two wrong answers and one starred question in userdb. The tests open the libraries from
 * the home grid or from chapter detail and check the counts both on screen and in the favourite
 * table. Review screens are left with finish, and the library is resumed with back, after which
 * rows rebuilt from the adapter show fresh counts.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beltetix.app.exercise.activity.favorite.FavoriteReadFragment;
import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

/** Review of favourites and errors and the two libraries. */
public class LibraryTest extends AppTestCase {

    /**
     * The current pager page is the fragment with its menu visible. If none is, this throws
     * AssertionError.
     */
    static FavoriteReadFragment reviewPage(AppCompatActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible()) {
                return (FavoriteReadFragment) f;
            }
        }
        throw new AssertionError("no page");
    }

    /**
     * Counts the favourite rows of the given type in userdb; type "1" is checked for favourites
     * and "2" for errors.
     */
    static int stored(String type) {
        return DataContext.getContext().doBexById("favorite_list_byType", "dataBaseName=userdb&a=" + type).getItems().size();
    }

    /**
     * The star is the last child of the reader's title bar.
     */
    static void star(AppCompatActivity reader) {
        RelativeLayout bar = reader.findViewById(R.id.title_layout);
        click(bar.getChildAt(bar.getChildCount() - 1));
    }

    /** Answers the first two single-choice questions wrong and stars the first. */
    static void practise() throws Exception {
        AppCompatActivity reader = PracticeTest.openPractice(0);
        star(reader);
        PracticeTest.choose(PracticeTest.page(reader), 0);
        PracticeTest.goTo(reader, 1);
        PracticeTest.choose(PracticeTest.page(reader), 3);
        reader.finish();
    }

    @Test
    public void favouriteLibraryOpensAndRemoves() throws Exception {
        practise();
        AppCompatActivity reader = PracticeTest.openPractice(0);
        PracticeTest.goTo(reader, 1);
        // Starring the second question as well gives the favourites library two questions.
        star(reader);
        reader.finish();
        Activity home = launch();
        // Grid position 7 opens the library titled 收藏库.
        clickItem((GridView) home.findViewById(R.id.gridview), 7);
        Activity library = next(home);
        assertEquals("收藏库", text(library, R.id.title_text));
        ListView list = library.findViewById(R.id.list_view);
        // Rows are built from the adapter on demand, so they reflect its current data.
        assertEquals("第一章 人力资源规划", text(list.getAdapter().getView(0, null, list), R.id.item_name));
        assertEquals("共2题", text(list.getAdapter().getView(0, null, list), R.id.all_count));

        clickItem(list, 0);
        AppCompatActivity review = next(library);
        assertEquals("收藏库", text(review, R.id.title_text));
        assertEquals("1/2", text(review, R.id.tools_card_TextView));
        assertEquals("1.人力资源规划的核心是（ ）。", text(reviewPage(review).rootView, R.id.tv_question));
        // Removing from a two-question review drops one stored favourite and keeps the review
        // open. Removing the last one below closes it.
        click(review.findViewById(R.id.remove_image));
        assertEquals(1, stored("1"));
        review.finish();
        // back restarts and resumes the library, whose adapter must then count one question.
        back(library);

        assertEquals("共1题", text(list.getAdapter().getView(0, null, list), R.id.all_count));
        clickItem(list, 0);
        review = next(library);
        assertEquals("1/1", text(review, R.id.tools_card_TextView));
        click(review.findViewById(R.id.remove_image));
        assertEquals(0, stored("1"));
        assertTrue(review.isFinishing());
    }

    @Test
    public void errorLibraryOpensWhatIsLeftAndClears() throws Exception {
        practise();
        Activity home = launch();
        // Grid position 6 opens the error library.
        clickItem((GridView) home.findViewById(R.id.gridview), 6);
        Activity library = next(home);
        ListView list = library.findViewById(R.id.list_view);
        assertEquals("共2题", text(list.getAdapter().getView(0, null, list), R.id.all_count));
        clickItem(list, 0);
        AppCompatActivity review = next(library);
        // Removing one error leaves a single question for the next review.
        click(review.findViewById(R.id.remove_image));
        review.finish();
        back(library);
        clickItem(list, 0);
        assertEquals("1/1", text(next(library), R.id.tools_card_TextView));
        // The clear action is the last title-bar child. After ok confirms it, both the table and
        // the list are empty.
        RelativeLayout bar = library.findViewById(R.id.title_layout);
        click(bar.getChildAt(bar.getChildCount() - 1));
        ok();
        assertEquals(0, stored("2"));
        assertEquals(0, ((ListView) library.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void errorReviewAnswersAgain() throws Exception {
        practise();
        Activity detail = openFirstChapter();
        click(detail.findViewById(R.id.error));
        AppCompatActivity review = next(detail);
        assertEquals("错题库", text(review, R.id.title_text));
        assertEquals("1/2", text(review, R.id.tools_card_TextView));

        FavoriteReadFragment page = reviewPage(review);
        ListView options = page.rootView.findViewById(R.id.list_view);
        // Clicks option row 1, which counts as the right answer here, so myIsRight becomes "1".
        options.performItemClick(options.getChildAt(1), 1, 1);
        idle();
        assertEquals("1", page.question.get("myIsRight"));
        // showStatistics is called directly; it reports two attempts on this question, one right
        // and one wrong.
        page.showStatistics();
        assertEquals("做题数:2  做对数:1  做错数:1", text(page.rootView, R.id.statistics_textView));
    }

    @Test
    public void chapterWithoutErrorsSaysSo() throws Exception {
        // A chapter with no records answers both buttons with a dialog instead of a screen.
        Activity detail = openFirstChapter();
        click(detail.findViewById(R.id.error));
        assertEquals("提示|没有错题记录！", dialogText());
        click(detail.findViewById(R.id.favorites));
        assertEquals("提示|没有收藏记录！", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
