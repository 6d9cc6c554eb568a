package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

public class StartTest extends AppTestCase {
    @Test
    public void launcherReachesHomeScreen() throws Exception {
        Activity home = launch();
        assertEquals("人力资源三级题库", text(home, R.id.title_text));
        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("0", text(home, R.id.rightCountTextView));
        assertEquals("46", text(home, R.id.noneCountTextView));
        System.out.println(dialogText());
    }
}
