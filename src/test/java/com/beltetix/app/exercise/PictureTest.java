package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

/** Question pictures: assets, then the disk cache, then the server (job 22). */
public class PictureTest extends AppTestCase {

    static BitmapDrawable picture(AppCompatActivity reader, int position) {
        PracticeTest.goTo(reader, position);
        return (BitmapDrawable) ((ImageView) PracticeTest.page(reader).rootView.findViewById(R.id.question_pic)).getDrawable();
    }

    @Test
    public void picturesComeFromAssetsElseTheServerThenTheDiskCache() throws Exception {
        AppCompatActivity reader = PracticeTest.openPractice(0);
        assertEquals(240, picture(reader, 0).getBitmap().getWidth());
        String url = AppUtils.getImageBaseUrl() + "q102.jpg";
        assertEquals("http://127.0.0.1:8765/images/q102.jpg", url);
        assertEquals(120, picture(reader, 1).getBitmap().getHeight());
        assertNotNull(new DiskImageCache().load(url));
        assertNull(new DiskImageCache().load(AppUtils.getImageBaseUrl() + "q101.jpg"));
        reader.finish();

        stopStandIn();
        try {
            reader = PracticeTest.openPractice(0);
            assertEquals(240, picture(reader, 1).getBitmap().getWidth());
        } finally {
            standIn(DATA);
        }
    }
}
