package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

/** The More tab: about (job 16). */
public class MoreTest extends AppTestCase {

    static ListView moreTab(Activity home) {
        click(home.findViewById(R.id.more_btn));
        return ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("更多")
                .getView().findViewById(R.id.list_view);
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        Activity home = launch();
        clickItem(moreTab(home), 0);
        Activity about = next(home);
        assertEquals("关于", text(about, R.id.title_text));
        assertEquals("人力资源三级题库 v1.0", text(about, R.id.nameTextView));
    }
}
