package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltetix.app.exercise.download.UpdateDbActivity;
import com.beltetix.app.exercise.download.UpdateOSSDbActivity;
import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

/** Question-bank updates over HTTP (job 19) and from the OSS bucket (job 20). */
public class BankUpdateTest extends AppTestCase {

    static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int questions() {
        return (Integer) DataContext.getContext().doBexById("test_count", "").getItems().get(0).get("count");
    }

    /** Accepts the start's bank prompt, downloads, and waits for the new bank. */
    static void update(Class<? extends Activity> screen) throws Exception {
        Activity home = launch();
        assertEquals("题库更新|题库有更新，是否需要下载", dialogText());
        ok();
        Activity update = next(home);
        assertTrue(screen.isInstance(update));
        assertEquals("题库已更新至2026年12月版\n新增若干试题".split("\n")[0], text(update, R.id.remarkTextView).split("\n")[0]);
        click(button(update.getWindow().getDecorView(), "开始下载"));
        if (dialog() != null && dialog().isShowing() && dialogText().startsWith("提示信息|当前为非Wi-Fi网络")) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
        for (int i = 0; i < 300 && !update.isFinishing(); i++) {
            Thread.sleep(50);
            idleFor(200);
        }
        assertEquals("恭喜您，最新题库更新成功！", toast());
        for (int i = 0; i < 100 && questions() != 47; i++) {
            Thread.sleep(50);
        }
        Activity again = launch();
        assertEquals("47", text(again, R.id.noneCountTextView));
        assertEquals("20261201", DataContext.getContext().doBexById("system_param_query", "param_name=dbdate")
                .getItems().get(0).get("param_value"));
    }

    @Test
    public void bankUpdateOverHttp() throws Exception {
        update(UpdateDbActivity.class);
    }

    @Test
    public void bankUpdateFromOss() throws Exception {
        standIn("target/test-classes/stand-in-oss.properties");
        try {
            update(UpdateOSSDbActivity.class);
        } finally {
            standIn(DATA);
        }
    }
}
