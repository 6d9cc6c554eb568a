/*
 * Tests where a question picture on a reader page comes from, and that fetching it from the server
 * does not hold the page back. picture moves a practice reader to a position and passes the page
 * view to shown. shown polls the ImageView while letting the main looper run, because a server
 * picture is set after a background load. whileTheServerWaits stops the standIn server, clears the
 * disk image cache and listens on PORT with a raw socket, so the q102 request must reach it. That
 * check is run for the practice reader, the favourites review and the random test.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltetix.app.exercise.activity.testdetail.TestReadFragment;
import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.kmf.android.core.context.CoreContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Question pictures: assets, then the disk cache, then the server. */
public class PictureTest extends AppTestCase {

    static BitmapDrawable picture(AppCompatActivity reader, int position) throws Exception {
        PracticeTest.goTo(reader, position);
        return shown(PracticeTest.page(reader).rootView);
    }

    /** The question picture once it shows; one from the server comes in the background. */
    static BitmapDrawable shown(View page) throws Exception {
        ImageView view = page.findViewById(R.id.question_pic);
        // The loop polls at most 100 times, 20 ms apart, about two seconds in all. idle() between
        // sleeps lets posted work set the drawable. If nothing shows, the method returns null and
        // the caller's getBitmap call fails.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return (BitmapDrawable) view.getDrawable();
    }

    @Test
    public void picturesComeFromAssetsElseTheServerThenTheDiskCache() throws Exception {
        AppCompatActivity reader = PracticeTest.openPractice(0);
        assertEquals(240, picture(reader, 0).getBitmap().getWidth());
        // Position 1 needs q102.jpg from the image base URL, and the check confirms that URL
        // points into the server's images folder.
        String url = AppUtils.getImageBaseUrl() + "q102.jpg";
        assertEquals("http://127.0.0.1:8765/images/q102.jpg", url);
        assertEquals(120, picture(reader, 1).getBitmap().getHeight());
        // After the server load, q102 is in the disk cache while q101 is not.
        assertNotNull(new DiskImageCache().load(url));
        assertNull(new DiskImageCache().load(AppUtils.getImageBaseUrl() + "q101.jpg"));
        reader.finish();

        // With the server stopped, position 1's picture can come only from the disk cache written
        // above. The finally block restarts the server with DATA.
        stopStandIn();
        try {
            reader = PracticeTest.openPractice(0);
            assertEquals(240, picture(reader, 1).getBitmap().getWidth());
        } finally {
            standIn(DATA);
        }
    }

    /**
     * Opens a page with q102 while the picture server has the request but has not answered: the
     * page is there at once, with no picture; once the server answers, the picture shows.
     */
    static void whileTheServerWaits(Callable<View> openPage) throws Exception {
        stopStandIn();
        // Every cached image file is deleted so q102 cannot come from disk. listFiles returns null
        // when the folder does not exist, and the loop condition allows for that.
        File[] cached = new File(CoreContext.BASE_PATH + "/info.ishared.qyrlzys3/images").listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        // The socket is bound to loopback on PORT with a backlog of 50. The page is opened before
        // accept, so the request sits unanswered, and an empty ImageView shows the page did not
        // wait for the picture.
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            View page = openPage.call();
            assertNull(((ImageView) page.findViewById(R.id.question_pic)).getDrawable());
            // accept waits at most 5 seconds and then throws SocketTimeoutException, which fails
            // the test if no picture request arrives.
            server.setSoTimeout(5000);
            try (Socket request = server.accept()) {
                byte[] jpg = Files.readAllBytes(Paths.get("stubs/files/images/q102.jpg"));
                // A minimal HTTP/1.1 reply is sent: headers with the exact Content-Length and
                // Connection: close, then the JPEG bytes from the stubs folder. shown then waits
                // for the 120-high picture.
                reply(request, "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length
                        + "\r\nConnection: close\r\n\r\n", jpg);
                assertEquals(120, shown(page).getBitmap().getHeight());
            }
        } finally {
            standIn(DATA);
        }
    }

    @Test
    public void serverPicturesDoNotHoldTheReaders() throws Exception {
        setVip("13800000003");
        Activity detail = openFirstChapter();
        // A one-element array lets the lambda hand the reader out, because a local captured by a
        // lambda must be effectively final.
        AppCompatActivity[] reader = new AppCompatActivity[1];
        whileTheServerWaits(() -> {
            clickItem((ListView) detail.findViewById(R.id.list_view), 0);
            reader[0] = next(detail);
            PracticeTest.goTo(reader[0], 1);
            return PracticeTest.page(reader[0]).rootView;
        });
        // Starring the page at position 1 gives the favourites review a question to open in the
        // next run.
        LibraryTest.star(reader[0]);
        reader[0].finish();
        back(detail);

        whileTheServerWaits(() -> {
            click(detail.findViewById(R.id.favorites));
            return LibraryTest.reviewPage(next(detail)).rootView;
        });

        whileTheServerWaits(() -> {
            click(detail.findViewById(R.id.random));
            AppCompatActivity test = next(detail);
            // The question order is random, so pages are scanned until id 102 is found. The loop
            // has no bound and ends only by returning or by pageAt throwing when a position has no
            // page.
            for (int i = 0; ; i++) {
                TestReadFragment page = RandomTestTest.pageAt(test, i);
                if ("102".equals("" + page.questionData.get("id"))) {
                    return page.rootView;
                }
            }
        });
    }
}
