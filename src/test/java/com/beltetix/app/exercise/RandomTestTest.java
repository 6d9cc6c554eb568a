/*
 * Tests the timed random test, opened from the first chapter with a VIP number set by the test.
 * pageAt moves the pager and finds the TestReadFragment for that position. answer clicks options
 * by their is_right flag and presses the multi button for multiple-choice questions. The tests
 * check the submit prompt, the score dialog and the count that LibraryTest.stored("2") reports
 * afterwards.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.beltetix.app.exercise.activity.testdetail.TestReadFragment;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.util.Map;

/** The random test of a chapter, VIP set by test code. */
public class RandomTestTest extends AppTestCase {

    static AppCompatActivity openRandomTest() throws Exception {
        setVip("13800000002");
        Activity detail = openFirstChapter();
        click(detail.findViewById(R.id.random));
        return next(detail);
    }

    static TestReadFragment pageAt(AppCompatActivity test, int position) {
        ((ViewPager) test.findViewById(R.id.readerViewPager)).setCurrentItem(position, false);
        idle();
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            TestReadFragment page = (TestReadFragment) f;
            // As in the practice reader, position 0 matches sequence_number "1", and every
            // fragment must be a TestReadFragment.
            if (("" + (position + 1)).equals(page.questionData.get("sequence_number"))) {
                return page;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Answers through the options list: all the right options, or one wrong option. */
    static void answer(TestReadFragment page, boolean right) {
        ListView list = page.rootView.findViewById(R.id.list_view);
        // test_type "2" selects the multiple-choice path. A right answer clicks every option whose
        // is_right is 1, while a single-choice question stops at the first. A wrong answer clicks
        // the first other option and stops. is_right must be an Integer in every option map, or
        // unboxing throws.
        boolean multi = "2".equals(page.questionData.get("test_type"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ((1 == (Integer) ((Map) list.getAdapter().getItem(i)).get("is_right")) == right) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                if (!multi || !right) {
                    break;
                }
            }
        }
        if (multi) {
            click(page.rootView.findViewById(R.id.multi_button));
        }
    }

    @Test
    public void submitAsksForUnansweredThenScoresAndFilesErrors() throws Exception {
        AppCompatActivity test = openRandomTest();
        int size = ((ViewPager) test.findViewById(R.id.readerViewPager)).getAdapter().getCount();
        // There are 18 questions. After one wrong answer, submit warns about 17 unanswered, and
        // ok() scores 0 right and files the one wrong answer.
        assertEquals(18, size);
        answer(pageAt(test, 0), false);
        click(test.findViewById(R.id.submit_image));
        assertEquals("提示信息|您还有" + (size - 1) + "题未完成，确定要交卷吗？", dialogText());
        ok();
        assertEquals("一定要多做题，早点通过考试！|共18题，做对0道，错题已经收入错题库。", dialogText());
        assertEquals(1, LibraryTest.stored("2"));
    }

    /** A test left unsubmitted is over: its time running out later files nothing. */
    @Test
    public void leftTestIsNotSubmittedWhenItsTimeRunsOut() throws Exception {
        AppCompatActivity test = openRandomTest();
        answer(pageAt(test, 0), false);
        // Leaving through left_btn and ok() ends the test. destroy, then idling two hours and one
        // second, runs any timer left behind, and nothing is filed.
        click(test.findViewById(R.id.left_btn));
        assertEquals("提示信息|您确定要退出？", dialogText());
        ok();
        destroy(test);
        idleFor(2 * 60 * 60 * 1000 + 1000);
        assertEquals(0, LibraryTest.stored("2"));
    }

    /** 11 of 18 right passes (61 %), 10 of 18 fails (56 %). */
    @Test
    public void passMarkIsSixtyPercent() throws Exception {
        // Each round opens a new test, answers the first rightCount of the 18 questions right and
        // the rest wrong, and submits. 11 gets the passing title and 10 the other; finish() closes
        // the test before the next round.
        for (int rightCount : new int[]{11, 10}) {
            AppCompatActivity test = openRandomTest();
            for (int i = 0; i < 18; i++) {
                answer(pageAt(test, i), i < rightCount);
            }
            click(test.findViewById(R.id.submit_image));
            String title = rightCount == 11 ? "恭喜您通过考试！" : "一定要多做题，早点通过考试！";
            assertEquals(title + "|共18题，做对" + rightCount + "道，错题已经收入错题库。", dialogText());
            test.finish();
        }
    }
}
