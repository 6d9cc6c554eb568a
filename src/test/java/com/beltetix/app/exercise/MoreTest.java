/*
 * Robolectric tests drive the More tab of the launched home activity through its list rows. Each
 * test opens a row with clickItem and checks the dialog, next activity, started intent or toast
 * that follows. moreTab is the shared entry point: it selects the tab and returns the list inside
 * the fragment tagged 更多, so each test fetches it again after a relaunch. setUserType and the
 * User_isexpire preference write straight into the "user" shared preferences, which moves the app
 * between logged-out, logged-in and expired states without the login screens. The cloud test also
 * calls DataContext directly to seed and count favourites on the server.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.Map;

/** The More tab: authorise, about, share, version check, cloud favourites. */
public class MoreTest extends AppTestCase {

    /**
     * The tab button is clicked before the lookup so that the fragment tagged 更多 has been added
     * and has a view to search.
     */
    static ListView moreTab(Activity home) {
        click(home.findViewById(R.id.more_btn));
        return ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("更多")
                .getView().findViewById(R.id.list_view);
    }

    /**
     * commit() writes synchronously, so the value is already stored when the next click reads it.
     */
    static void setUserType(String type) {
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("com.beltetix.app.exercise.activity.User_type", type).commit();
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        Activity home = launch();
        // Row 0 opens the About activity, and next(home) picks up the activity that this click
        // started.
        clickItem(moreTab(home), 0);
        Activity about = next(home);
        assertEquals("关于", text(about, R.id.title_text));
        assertEquals("人力资源三级题库 v1.0", text(about, R.id.nameTextView));
    }

    @Test
    public void authoriseListsProductsThenLeadsToVipHelp() throws Exception {
        Activity home = launch();
        ListView more = moreTab(home);
        // Row 3 is the authorise row. With no user type saved, it only shows the login prompt;
        // after setUserType("1"), the same click opens the product list.
        clickItem(more, 3);
        assertEquals("提示|请先在个人中心登录", dialogText());

        setUserType("1");
        clickItem(more, 3);
        Activity products = next(home);
        ListView list = products.findViewById(R.id.list_view);
        // The first row's name and price are read from a view built straight from the adapter, not
        // from the laid-out list.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("三个月VIP", text(list.getAdapter().getView(0, null, list), R.id.item_name));
        assertEquals("¥30.00", text(list.getAdapter().getView(0, null, list), R.id.item_value));
        // Pressing the button before a product is chosen gives the selection prompt. Choosing row
        // 1 sets the amount to that product's price, and the button then opens the VIP help page.
        click(products.findViewById(R.id.button));
        assertEquals("提示信息|请先选择授权的项目", dialogText());
        clickItem(list, 1);
        assertEquals("支付金额：¥50.00", text(products, R.id.moneyTextView));
        click(products.findViewById(R.id.button));
        assertEquals("VIP授权帮助", text(next(products), R.id.title_text));
    }

    @Test
    public void shareRowsShareTheDownloadAddresses() throws Exception {
        Activity home = launch();
        ListView more = moreTab(home);
        clickItem(more, 1);
        // Rows 1 and 2 each start a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("地址:http://127.0.0.1:8765/files/app.apk"));
        clickItem(more, 2);
        share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("itunes.apple.com"));
    }

    @Test
    public void versionCheckOffersANewerVersionElseSaysCurrent() throws Exception {
        Activity home = launch();
        // Row 5 compares the version against the server settings. The default data offers v1.1,
        // and the positive button opens the download file with ACTION_VIEW.
        clickItem(moreTab(home), 5);
        assertEquals("版本更新 v1.1|修复已知问题\n新增试题", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:8765/files/app.apk", open.getDataString());

        // With the other properties file the check reports the current version as the latest, by
        // toast. The finally block calls standIn(DATA) so a failed assertion here does not leave
        // later tests on these settings.
        standIn("target/test-classes/stand-in-oss.properties");
        try {
            clickItem(moreTab(home), 5);
            assertEquals("您使用的已是最新版本", toast());
        } finally {
            standIn(DATA);
        }
    }

    @Test
    public void cloudFavouritesUploadAndRestoreForVipOnly() throws Exception {
        Activity home = launch();
        // Row 6 uploads favourites and row 7 restores them. ok() accepts the first dialog, and the
        // dialog after it asks for a login.
        clickItem(moreTab(home), 6);
        ok();
        assertTrue(dialogText().startsWith("您未登录"));

        // A fresh number is made VIP and LibraryTest.practise() builds local records. One
        // favourite with test_id 205 is then added on the server only.
        String mobile = AccountTest.newMobile();
        setVip(mobile);
        LibraryTest.practise();
        Map cloudOnly = new HashMap();
        cloudOnly.put("test_id", "205");
        cloudOnly.put("type", "1");
        cloudOnly.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_add", cloudOnly);

        home = launch();
        // The server count is taken before the expired attempts, so those attempts can be shown to
        // leave it unchanged.
        int cloud = DataContext.getContext().doBexById("user_favorite_list", "mobile=" + mobile).getItems().size();
        // Once the VIP is marked expired, both upload and restore stop at the expiry dialog. The
        // server count keeps its earlier value, and local type "1" still holds one record.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("com.beltetix.app.exercise.activity.User_isexpire", "1").commit();
        clickItem(moreTab(home), 6);
        ok();
        assertTrue(dialogText().startsWith("您的VIP用户已过期"));
        clickItem(moreTab(home), 7);
        ok();
        assertTrue(dialogText().startsWith("您的VIP用户已过期"));
        assertEquals(cloud, DataContext.getContext().doBexById("user_favorite_list", "mobile=" + mobile).getItems().size());
        assertEquals(1, LibraryTest.stored("1"));

        // After setVip the upload goes through, reports 3 records, and the server then lists
        // exactly 3 for this number.
        setVip(mobile);
        clickItem(moreTab(home), 6);
        ok();
        assertEquals("已同步3条记录到云端", toast());
        assertEquals(3, DataContext.getContext().doBexById("user_favorite_list", "mobile=" + mobile).getItems().size());

        // The local favourites of types 1 and 2 are deleted from userdb, so row 7 has to rebuild
        // them from the server: 3 come back, 1 of type 1 and 2 of type 2.
        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a=1");
        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a=2");
        clickItem(moreTab(home), 7);
        ok();
        assertEquals("已恢复3条记录到本机", toast());
        assertEquals(1, LibraryTest.stored("1"));
        assertEquals(2, LibraryTest.stored("2"));
    }
}
