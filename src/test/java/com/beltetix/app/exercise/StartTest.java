/*
 * Tests what the first launches of the app show: the home screen, dialogs driven by server
 * settings, the rating prompt on the fourth start, the VIP refresh and the stop with no network.
 * shownDialogs collects a title|message string for each dialog Robolectric recorded as shown, so a
 * test can look for one dialog among several.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.RadioButton;

import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import info.ishared.qyrlzys3.R;

import java.util.ArrayList;
import java.util.List;

/** The start: home screen, server settings, prompts, VIP refresh, no network. */
public class StartTest extends AppTestCase {

    static List<String> shownDialogs() {
        List<String> texts = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each recorded dialog is cast to AlertDialog, so any other kind of dialog throws
            // here.
            AlertDialog alert = (AlertDialog) dialog;
            texts.add(shadowOf(alert).getTitle() + "|" + shadowOf(alert).getMessage());
        }
        return texts;
    }

    @Test
    public void launcherReachesHomeScreen() throws Exception {
        Activity home = launch();
        assertEquals("人力资源三级题库", text(home, R.id.title_text));
        GridView grid = home.findViewById(R.id.gridview);
        // The home grid has 8 entries, and a new install starts with 0 right and 46 unanswered.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("0", text(home, R.id.rightCountTextView));
        assertEquals("46", text(home, R.id.noneCountTextView));
        assertTrue(((RadioButton) home.findViewById(R.id.main_btn)).isChecked());
        assertEquals("个人中心", text(home, R.id.peoplecenter_btn));
        assertEquals("更多", text(home, R.id.more_btn));
    }

    @Test
    public void serverSettingsBringUpdatePromptsAndTheFourthStartAsksForARating() throws Exception {
        launch();
        List<String> dialogs = shownDialogs();
        assertTrue(dialogs.contains("版本更新 v1.1|修复已知问题\n新增试题"));
        assertTrue(dialogs.contains("题库更新|题库有更新，是否需要下载"));
        // No rating dialog appears on the first launch. The record is reset before the fourth
        // launch, so only that launch's dialogs are checked for the rating prompt.
        assertTrue(dialogs.stream().noneMatch(d -> d.startsWith("评价")));
        launch();
        launch();
        ShadowDialog.reset();
        launch();
        assertTrue(shownDialogs().contains("评价|亲，拜托给个五星好评吧，真心谢谢啦~"));
    }

    @Test
    public void vipStatusIsRefreshedFromTheServer() throws Exception {
        launch();
        String mobile = AccountTest.newMobile();
        java.util.Map account = new java.util.HashMap();
        account.put("mobile", mobile);
        account.put("password", "x");
        // The new number is registered on the server directly, which must return flag 1. After
        // setVip, the next launch refreshes the status and stores User_isexpire as "1".
        assertEquals(1, DataContext.getContext().doBexById("user_register", account).getFlag());
        setVip(mobile);
        launch();
        assertEquals("1", AccountTest.pref("User_isexpire"));
    }

    @Test
    public void noNetworkStopsAtAnErrorDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch stop at the error dialog, and the home fragment's
        // view is never found.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity home = launch();
        assertEquals("错误|当前没有可以使用的网络，请设置网络！", dialogText());
        assertNull(home.findViewById(R.id.frag_home));
    }
}
