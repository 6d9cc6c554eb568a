package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.DesCodec;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.core.context.CoreContext;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules of the classes the app was missing: dialogs, DES text, the picture disk cache. */
public class UtilTest extends AppTestCase {

    @Test
    public void confirmDialogButtonsRunTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder ran = new StringBuilder();
        DialogInterface.OnClickListener ok = (d, w) -> ran.append("ok ");
        DialogInterface.OnClickListener cancel = (d, w) -> ran.append("cancel ");
        DialogUtil.showConfirmDialog(activity, "标题", "内容", ok, cancel);
        assertEquals("标题|内容", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        DialogUtil.showConfirmDialog(activity, "标题", "内容", ok, cancel);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ok cancel ", ran.toString());

        DialogUtil.showDialog(activity, "提示", "只有一个按钮");
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ok();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void desTextDependsOnInputAndKeyOnly() throws Exception {
        String once = DesCodec.encrypt("123456", "YOUR_SECRET_KEY");
        assertEquals(once, DesCodec.encrypt("123456", "YOUR_SECRET_KEY"));
        assertNotEquals(once, DesCodec.encrypt("123456", "ANOTHER_KEY"));
        assertNotEquals(once, DesCodec.encrypt("1234567", "YOUR_SECRET_KEY"));
        assertTrue(once.matches("[A-Za-z0-9+/=]+"));
    }

    @Test
    public void diskCacheGivesBackWhatItSaved() {
        CoreContext.contextInitialize(context());
        DiskImageCache cache = new DiskImageCache();
        Bitmap picture = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        cache.save(picture, "http://127.0.0.1/images/a.jpg");
        Bitmap back = cache.load("http://127.0.0.1/images/a.jpg");
        assertEquals(12, back.getWidth());
        assertEquals(7, back.getHeight());
        assertNull(cache.load("http://127.0.0.1/images/never.jpg"));
    }
}
