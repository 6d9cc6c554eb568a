/*
 * Launches the app's launcher activity through AppTestCase.launch, which first makes sure the stub
 * server answers on PORT. It then prints what the home screen holds to standard output and saves a
 * PNG rendering of the window. The method has no assertions of its own and is run for its output.
 * Native graphics mode and the fixed 360x640dp xhdpi qualifiers give the decor view real pixels of
 * a set size, which the bitmap capture depends on.
 */
package com.beltetix.app.exercise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import info.ishared.qyrlzys3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start, not a test: `mvn -Pstart test` (README). Starts the stand-in server, opens
 * HomePageActivity through the package's launcher intent, prints what the home screen shows and
 * writes target/start/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {
    @Test
    public void start() throws Exception {
        Activity home = launch();
        System.out.println("== " + home.getClass().getSimpleName());
        System.out.println("title: " + text(home, R.id.title_text));
        GridView grid = home.findViewById(R.id.gridview);
        // Each grid item is a Map, and its "name" entry is printed with a 1-based number, so
        // position 0 prints as module 1.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("module " + (i + 1) + ": " + ((Map) grid.getAdapter().getItem(i)).get("name"));
        }
        // The counters are read through AppTestCase.text, which casts the found view to TextView,
        // so an id absent from this layout ends in a NullPointerException.
        System.out.println("答对 " + text(home, R.id.rightCountTextView) + "  答错 " + text(home, R.id.errorCountTextView)
                + "  未做 " + text(home, R.id.noneCountTextView) + "  收藏 " + text(home, R.id.favoriteCountTextView));
        // The three bottom tabs are RadioButtons, and the checked one is marked so the output
        // shows which tab is selected after start.
        for (int id : new int[]{R.id.main_btn, R.id.peoplecenter_btn, R.id.more_btn}) {
            RadioButton tab = home.findViewById(id);
            System.out.println("tab: " + tab.getText() + (tab.isChecked() ? " (checked)" : ""));
        }
        // This prints every AlertDialog Robolectric recorded as shown during the launch, with its
        // title and message.
        for (Object dialog : ShadowAlertDialog.getShownDialogs()) {
            android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
        }

        // The decor view is drawn into an ARGB bitmap as large as its laid-out size, which comes
        // from the display the qualifiers set.
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root,
        // and mkdirs creates target/start when it is absent.
        File png = new File("target/start/home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
