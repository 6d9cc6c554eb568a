/*
 * Follows the error report from a practice question. Without the VIP preferences the report link
 * raises a login dialog. With them set first, the report screen opens and its submit button checks
 * the input one rule at a time. PracticeTest supplies the opened reader and its visible page.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.beltetix.app.exercise.activity.detail.ReadFragment;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

/** Error report from the practice page, VIP set by test code. */
public class ErrorReportTest extends AppTestCase {

    @Test
    public void reportNeedsVip() throws Exception {
        AppCompatActivity reader = PracticeTest.openPractice(0);
        // Tapping the text link on the first question with no VIP set must prompt for login rather
        // than open a screen.
        click(PracticeTest.page(reader).rootView.findViewById(R.id.error_correct_textView));
        assertTrue(dialogText().startsWith("您未登录"));
    }

    @Test
    public void reportIsCheckedThenSent() throws Exception {
        setVip(AccountTest.newMobile());
        AppCompatActivity reader = PracticeTest.openPractice(0);
        ReadFragment page = PracticeTest.page(reader);
        click(page.rootView.findViewById(R.id.error_correct_pic));
        Activity report = next(reader);
        assertEquals("感谢您，对本题的纠错反馈", text(report, R.id.title_text));
        RelativeLayout bar = report.findViewById(R.id.title_layout);
        // The submit button is found by position, as the last child of the title bar.
        android.view.View submit = bar.getChildAt(bar.getChildCount() - 1);
        EditText remark = report.findViewById(R.id.editText);

        // Each submit shows the first check that fails, in order: no option chosen, a blank remark
        // (three spaces count as blank), a remark over 200 characters, then the thank-you message.
        click(submit);
        assertEquals("提示信息|您未选择选项！", dialogText());
        ((CheckBox) report.findViewById(R.id.checkBox1)).setChecked(true);
        remark.setText("   ");
        click(submit);
        assertEquals("提示信息|劳烦您填写一下错误说明，谢谢了！", dialogText());
        // new char[201] holds 201 NUL chars, and each is replaced with one character, giving a
        // remark one over the 200 limit.
        remark.setText(new String(new char[201]).replace('\0', '字'));
        click(submit);
        assertEquals("提示信息|错误说明不能大于200个字符。", dialogText());
        remark.setText("第二个选项的表述不准确");
        click(submit);
        assertEquals("提示信息|非常感谢您的反馈，我们会竭尽全力完善题库。", dialogText());
        // Confirming the thank-you dialog closes the report screen.
        ok();
        assertTrue(report.isFinishing());
    }
}
