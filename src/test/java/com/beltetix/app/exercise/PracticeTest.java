/*
 * Tests the chapter practice reader: answering single- and multiple-choice questions, the answer
 * card, favourites, the VIP gate, reader settings and resuming. openPractice goes into the first
 * chapter and opens a question type row. goTo moves the ViewPager and idles, page finds the
 * fragment for the current item, and choose clicks options in that fragment's list. shows compares
 * drawables by constant state, which is how these tests tell which icon or background a view
 * holds. Results are checked in the reader and again after relaunching home, where the records
 * feed the counters and the error book.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltetix.app.exercise.activity.detail.ReadFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import info.ishared.qyrlzys3.R;

public class PracticeTest extends AppTestCase {

    /** Home → 章节练习 → first book (opens its only chapter directly) → the type row given. */
    static AppCompatActivity openPractice(int typeRow) throws Exception {
        Activity detail = openFirstChapter();
        clickItem((ListView) detail.findViewById(R.id.list_view), typeRow);
        return next(detail);
    }

    static ReadFragment page(AppCompatActivity reader) {
        ViewPager pager = reader.findViewById(R.id.readerViewPager);
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            ReadFragment page = (ReadFragment) f;
            // Pager items count from 0 and sequence_number is 1-based text, so item 2 matches the
            // fragment whose sequence_number is "3"; this skips the fragments kept for
            // neighbouring pages. Every fragment is cast to ReadFragment, so any other fragment in
            // the manager throws ClassCastException.
            if (("" + (pager.getCurrentItem() + 1)).equals(page.question.get("sequence_number"))) {
                return page;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    static void goTo(AppCompatActivity reader, int position) {
        ((ViewPager) reader.findViewById(R.id.readerViewPager)).setCurrentItem(position, false);
        // The move is made without animation, and idle() runs the pending work so the new
        // position's page exists before page() looks for it.
        idle();
    }

    static void choose(ReadFragment page, int... options) {
        ListView list = page.rootView.findViewById(R.id.list_view);
        for (int option : options) {
            // The child view, position and id are all the option index. getChildAt only returns
            // options whose rows have been laid out.
            list.performItemClick(list.getChildAt(option), option, option);
            idle();
        }
    }

    static boolean shows(View view, int drawable) {
        // An ImageView that has a drawable is judged by that drawable; any other view, or an empty
        // ImageView, is judged by its background.
        android.graphics.drawable.Drawable shown = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground();
        // Drawables loaded from the same resource share one ConstantState, so identity shows the
        // view holds that resource. A view with no drawable and no background throws here.
        return shown.getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    static View icon(ReadFragment page, int option) {
        return ((ListView) page.rootView.findViewById(R.id.list_view)).getChildAt(option).findViewById(R.id.image_icon);
    }

    @Test
    public void singleChoiceRightMovesOnWrongGoesToErrorBook() throws Exception {
        AppCompatActivity reader = openPractice(0);
        assertEquals("单选题", text(reader, R.id.title_text));
        assertEquals("1/12", text(reader, R.id.tools_card_TextView));
        ReadFragment first = page(reader);
        assertEquals("1.人力资源规划的核心是（ ）。", text(first.rootView, R.id.tv_question));

        // Option 1 answers question 1 correctly: myIsRight becomes "1", the option is marked, and
        // the reader moves on to question 2 by itself.
        choose(first, 1);
        assertEquals("1", first.question.get("myIsRight"));
        assertTrue(shows(icon(first, 1), R.drawable.exercise_option_t));
        ReadFragment second = page(reader);
        assertEquals("2/12", text(reader, R.id.tools_card_TextView));

        // Choosing option 2 on question 2 records "0" and marks that option wrong. The error
        // layout shows the right option A and the chosen C, and the right option's icon may show
        // either of two drawables.
        choose(second, 2);
        assertEquals("0", second.question.get("myIsRight"));
        assertTrue(shows(icon(second, 2), R.drawable.exercise_option_f));
        assertTrue(shows(icon(second, 0), R.drawable.exercise_option_s) || shows(icon(second, 0), R.drawable.exercise_option_t));
        assertEquals(View.VISIBLE, second.rootView.findViewById(R.id.errorLinearLayout).getVisibility());
        assertEquals("A", text(second.rootView, R.id.rightTextView));
        assertEquals("C", text(second.rootView, R.id.errorTextView));

        goTo(reader, 0);
        // The statistics on question 1 count one answer, and it was right. Error count 1 is the
        // wrong answer given to question 2.
        assertEquals("做题数:1  做对数:1  做错数:0", text(page(reader).rootView, R.id.statistics_textView));
        assertEquals("错误数:1", text(reader, R.id.error_textView));

        // the answer card: right, wrong, then unanswered cells
        RecyclerView card = reader.findViewById(R.id.list);
        RecyclerView.Adapter adapter = card.getAdapter();
        int[] expected = {R.drawable.bg_topic_true, R.drawable.bg_topic_false, R.drawable.bg_topic_no};
        for (int i = 0; i < expected.length; i++) {
            // Cells are created and bound straight from the adapter instead of through layout, so
            // positions 0 to 2 can be checked without scrolling.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(card, 0);
            adapter.onBindViewHolder(holder, i);
            assertTrue("card cell " + i, shows(holder.itemView.findViewById(R.id.tv_id), expected[i]));
        }

        // the records reach the home counters and the error book
        Activity home = launch();
        // The counters show 1 right and 1 wrong, and 44 of the 46 questions StartTest sees
        // unanswered at first are still left. Grid item 6 opens the error book, which holds 1
        // question.
        assertEquals("1", text(home, R.id.rightCountTextView));
        assertEquals("1", text(home, R.id.errorCountTextView));
        assertEquals("44", text(home, R.id.noneCountTextView));
        clickItem((GridView) home.findViewById(R.id.gridview), 6);
        Activity errors = next(home);
        assertEquals("共1题", text(((ListView) errors.findViewById(R.id.list_view)).getAdapter()
                .getView(0, null, null), R.id.all_count));
    }

    /** The multiple-choice check: all right; one right one missing; one extra. */
    @Test
    public void multipleChoiceNeedsExactlyTheRightOptions() throws Exception {
        AppCompatActivity reader = openPractice(1);
        ReadFragment page = page(reader);
        // Question 1 is answered with A, B and C and counts as right. Question 2 needs ABC, so
        // choosing only A and B is wrong. For the question at position 2, choosing all four
        // options is wrong.
        choose(page, 0, 1, 2);
        click(page.rootView.findViewById(R.id.multi_button));
        assertEquals("1", page.question.get("myIsRight"));

        // After the first submit the reader has moved on by itself, and the sequence_number check
        // confirms it.
        page = page(reader);
        assertEquals("2", page.question.get("sequence_number"));
        choose(page, 0, 1);
        click(page.rootView.findViewById(R.id.multi_button));
        assertEquals("0", page.question.get("myIsRight"));
        assertEquals("ABC", text(page.rootView, R.id.rightTextView));
        assertEquals("AB", text(page.rootView, R.id.errorTextView));

        goTo(reader, 2);
        page = page(reader);
        choose(page, 0, 1, 2, 3);
        click(page.rootView.findViewById(R.id.multi_button));
        assertEquals("0", page.question.get("myIsRight"));
    }

    @Test
    public void favouriteToggles() throws Exception {
        AppCompatActivity reader = openPractice(0);
        RelativeLayout bar = reader.findViewById(R.id.title_layout);
        // The star is taken as the last child of the title bar, so this lookup depends on that
        // layout order.
        ImageView star = (ImageView) bar.getChildAt(bar.getChildCount() - 1);
        assertTrue(shows(star, R.drawable.favorites_add));
        click(star);
        assertEquals("收藏成功!", toast());
        assertTrue(shows(star, R.drawable.favorites_remove));
        assertEquals("收藏数:1", text(reader, R.id.favorite_textView));
        click(star);
        assertTrue(shows(star, R.drawable.favorites_add));
        assertEquals("收藏数:0", text(reader, R.id.favorite_textView));
    }

    @Test
    public void questionElevenNeedsVip() throws Exception {
        AppCompatActivity reader = openPractice(0);
        // Position 10 is question 11. Without VIP, choosing an option shows the login dialog and
        // records no answer, and the answer-view button gives the same prompt.
        goTo(reader, 10);
        choose(page(reader), 0);
        assertEquals("您未登录，前往【个人中心】进行登录|授权VIP用户，可以无限制使用APP的所有功能, 独享APP里所有的题目和内容！", dialogText());
        assertEquals(null, page(reader).question.get("myIsRight"));
        click(reader.findViewById(R.id.tools_view_image));
        assertTrue(dialogText().startsWith("您未登录"));
    }

    @Test
    public void vipShowsAnswers() throws Exception {
        // With VIP, the eye button switches to its selected drawable and shows the answer layout,
        // and question 11 accepts an answer.
        setVip("13800000000");
        AppCompatActivity reader = openPractice(0);
        goTo(reader, 10);
        ImageView eye = reader.findViewById(R.id.tools_view_image);
        click(eye);
        assertTrue(shows(eye, R.drawable.tools_view_s));
        ReadFragment page = page(reader);
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.answerLayout).getVisibility());
        choose(page, 0);
        assertEquals("1", page.question.get("myIsRight"));
    }

    @Test
    public void fontSizeAndNightModeAreKept() throws Exception {
        AppCompatActivity reader = openPractice(0);
        click(reader.findViewById(R.id.tools_setup_image));
        // The setup popup is the latest PopupWindow. Its two images are clicked once each, and a
        // newly opened reader must show the stored size, background and text colour.
        View popup = shadowOf(reader.getApplication()).getLatestPopupWindow().getContentView();
        click(popup.findViewById(R.id.ztzd_image));
        click(popup.findViewById(R.id.yjms_image));
        reader.finish();

        reader = openPractice(0);
        TextView question = page(reader).rootView.findViewById(R.id.tv_question);
        // applyDimension turns 19 sp into pixels with the current display metrics, the same unit
        // that getTextSize returns.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, reader.getResources().getDisplayMetrics());
        assertEquals(sp, question.getTextSize(), 0.01);
        assertEquals(0xff1d232f, ((android.graphics.drawable.ColorDrawable)
                page(reader).rootView.findViewById(R.id.read_FrameLayout).getBackground()).getColor());
        assertEquals(0xffb3afaf, question.getCurrentTextColor());
    }

    @Test
    public void resumesWhereLeft() throws Exception {
        AppCompatActivity reader = openPractice(0);
        // Answering question 1, going to position 3 and finishing stores the place. The next open
        // asks whether to return there, and ok() sets the pager back to 3.
        choose(page(reader), 1);
        goTo(reader, 3);
        reader.finish();

        reader = openPractice(0);
        assertEquals("提示信息|回到上次练习题目？", dialogText());
        ok();
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.readerViewPager)).getCurrentItem());
    }
}
