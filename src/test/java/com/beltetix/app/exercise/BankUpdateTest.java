/*
 * Drives the question-bank update end to end. On launch an update prompt appears, and accepting it
 * opens the HTTP or OSS download screen. The tests click that screen's buttons and pump the main
 * looper until it finishes or shows a failure dialog. Success is checked through the toast, the
 * test_count query and the dbdate system parameter read back through DataContext. Each variant
 * swaps the stub server's data file through standIn and restores DATA in a finally block, so later
 * tests see the default server. One variant serves a chunked reply from its own socket on PORT +
 * 1.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltetix.app.exercise.download.DownloadInfo;
import com.beltetix.app.exercise.download.UpdateDbActivity;
import com.beltetix.app.exercise.download.UpdateOSSDbActivity;
import com.beltetix.kmf.android.data.context.DataContext;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Question-bank updates over HTTP and from the OSS bucket. */
public class BankUpdateTest extends AppTestCase {

    /**
     * Searches the view tree depth-first for a Button whose text equals label exactly. It returns
     * the first match in child order, or null, so clicking a missing label fails with a
     * NullPointerException inside click.
     */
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

    /**
     * Reads the count column of the first row of test_count, cast to Integer; an empty result
     * throws IndexOutOfBoundsException.
     */
    static int questions() {
        return (Integer) DataContext.getContext().doBexById("test_count", "").getItems().get(0).get("count");
    }

    /** Accepts the start's bank prompt and downloads until the screen closes or reports a failure. */
    static Activity download(Class<? extends Activity> screen, byte[] alreadyDownloaded) throws Exception {
        Activity home = launch();
        assertEquals("题库更新|题库有更新，是否需要下载", dialogText());
        ok();
        Activity update = next(home);
        assertTrue(screen.isInstance(update));
        // Only the first line of the remark is compared, so the screen may add more lines after
        // it.
        assertEquals("题库已更新至2026年12月版\n新增若干试题".split("\n")[0], text(update, R.id.remarkTextView).split("\n")[0]);
        click(button(update.getWindow().getDecorView(), "停止")); // nothing runs yet: no effect
        if (alreadyDownloaded != null) {
            // as after 停止 when that much had come: on disk, and counted by the screen's download
            Field field = screen.getDeclaredField("downloadInfo");
            field.setAccessible(true);
            DownloadInfo info = (DownloadInfo) field.get(update);
            // The bytes are written at savePath + fileName. The total is set to the full bank.zip
            // size and the downloaded size to the planted length, so a 10,000-byte zip with half
            // planted records 5,000 of 10,000.
            Files.write(Paths.get(info.getSavePath() + info.getFileName()), alreadyDownloaded);
            info.setTotalSize(Files.size(Paths.get("stubs/files/bank.zip")));
            info.setDownloadedSize(alreadyDownloaded.length);
        }
        click(button(update.getWindow().getDecorView(), "开始下载"));
        // A non-Wi-Fi confirmation is accepted only when it is the latest dialog and is still
        // showing.
        if (dialog() != null && dialog().isShowing() && dialogText().startsWith("提示信息|当前为非Wi-Fi网络")) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // This runs at most 300 rounds, each sleeping 50 ms of real time for the download thread
        // and advancing the looper 200 ms, so it sleeps at most 15 s in all. String.valueOf turns
        // a null dialogText into "null", so contains can't throw.
        for (int i = 0; i < 300 && !update.isFinishing() && !String.valueOf(dialogText()).contains("失败"); i++) {
            Thread.sleep(50);
            idleFor(200);
        }
        return update;
    }

    /** Downloads, and finds the new bank in place as soon as the screen says so. */
    static void update(Class<? extends Activity> screen) throws Exception {
        download(screen, null);
        // The toast comes first, so the new bank of 47 questions must already be queryable when
        // the screen reports success.
        assertEquals("恭喜您，最新题库更新成功！", toast());
        assertEquals(47, questions());
        // A fresh launch reads the counts again, so the home screen's unanswered counter must show
        // the new total.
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
        // Switching the data file restarts the server, because standIn only reuses a running
        // process that was started with the same data.
        standIn("target/test-classes/stand-in-oss.properties");
        try {
            update(UpdateOSSDbActivity.class);
        } finally {
            // Restoring DATA in finally keeps a failed assertion from leaving the OSS data in
            // place for the next test.
            standIn(DATA);
        }
    }

    /** A download stopped halfway goes on from there: the rest only, not the whole object again. */
    @Test
    public void ossDownloadGoesOnAfterAStop() throws Exception {
        standIn("target/test-classes/stand-in-oss.properties");
        try {
            byte[] zip = Files.readAllBytes(Paths.get("stubs/files/bank.zip"));
            // Half the zip is planted by integer division, so a 9,999-byte file plants 4,999
            // bytes. The bank must still unpack to 47 questions after the download resumes from
            // there.
            Activity update = download(UpdateOSSDbActivity.class, Arrays.copyOf(zip, zip.length / 2));
            // The expected label keeps the trailing space that the screen writes after the percent
            // sign.
            assertEquals("下载了100% ", text(update, R.id.textView4));
            assertEquals("恭喜您，最新题库更新成功！", toast());
            assertEquals(47, questions());
        } finally {
            standIn(DATA);
        }
    }

    /** The stand-in, its settings row offering the bank at the given address. */
    static void standInWithBankAt(String url) throws Exception {
        // The data file is read and written as ISO-8859-1, the encoding of properties files, so
        // every byte survives the round trip. The multiline regex rewrites each line that starts
        // with db_url=.
        String data = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.ISO_8859_1)
                .replaceAll("(?m)^db_url=.*$", "db_url=" + url);
        Files.write(Paths.get("target/stand-in-bank-elsewhere.properties"), data.getBytes(StandardCharsets.ISO_8859_1));
        // The file is written under target/ so the default data file stays unchanged.
        standIn("target/stand-in-bank-elsewhere.properties");
    }

    /** A bank file that can't be unpacked: the screen says so, stays, and the old bank stays. */
    @Test
    public void failedBankUpdateIsReportedNotShownAsDone() throws Exception {
        // The bank address points at a JPEG the server hosts, so the download completes but the
        // file can't be unpacked.
        standInWithBankAt("http://127.0.0.1:" + PORT + "/files/images/q102.jpg");
        try {
            Activity update = download(UpdateDbActivity.class, null);
            assertEquals("提示信息|题库下载失败，请稍后重新下载。", dialogText());
            assertFalse(update.isFinishing());
            // The count stays at the 46 questions of the bank that was there before.
            assertEquals(46, questions());
            // After the failure, the left title-bar button is what closes the screen.
            click(update.findViewById(R.id.left_btn));
            assertTrue(update.isFinishing());
        } finally {
            standIn(DATA);
        }
    }

    /** A file host that sends the bank in chunks, with no length: the failure is shown too. */
    @Test
    public void bankSentWithoutALengthIsReportedAsFailed() throws Exception {
        // The bank address uses PORT + 1, which the socket below serves instead of the stub
        // server.
        standInWithBankAt("http://127.0.0.1:" + (PORT + 1) + "/bank.zip");
        // The socket is bound before the download starts, so the app's connection waits in the
        // backlog of 50 until accept runs.
        try (ServerSocket host = new ServerSocket(PORT + 1, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread chunked = new Thread(() -> {
                try (Socket request = host.accept()) {
                    byte[] zip = Files.readAllBytes(Paths.get("stubs/files/bank.zip"));
                    // The reply sends the whole zip as one chunk, its size in hex (1,000 bytes
                    // gives "3e8"), then the zero-length final chunk. It has no Content-Length
                    // header.
                    reply(request, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(zip.length)
                            + "\r\n", zip, "\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // The Runnable can't throw checked exceptions, so the IOException is wrapped,
                    // and it ends only this thread.
                    throw new UncheckedIOException(e);
                }
            });
            chunked.start();
            // The screen must show the same failure dialog as for an unpackable file and stay
            // open.
            Activity update = download(UpdateDbActivity.class, null);
            assertEquals("提示信息|题库下载失败，请稍后重新下载。", dialogText());
            assertFalse(update.isFinishing());
        } finally {
            standIn(DATA);
        }
    }
}
