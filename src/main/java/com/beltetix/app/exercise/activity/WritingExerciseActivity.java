/*
 * Loads writing-exercise groups with the type=1 query and lists them, each row showing completed,
 * error and favorite counts from a per-row my_bookcount_list query plus a clipped progress bar.
 * Tapping a row looks up the group's chapters. A single chapter whose id equals the group's id
 * opens ChapterListDetailActivity with a computed completion ratio, and every other result opens
 * ChapterListActivity. Both paths tag the row map with is_kaodian="1" and pass it as a
 * Serializable extra. The static currentActivity is shared by the activity and the static adapter;
 * onCreate sets it and onDestroy clears it.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WritingExerciseActivity extends AppCompatActivity {

    private TextView titleText;
    private ImageView leftButton;
    private List<Map> exerciseList;

    private static AppCompatActivity currentActivity;

    /**
     * Static field written only in the click handler; it holds the completed count of the last row
     * tapped on the single-chapter path.
     */
    private static int completedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static reference used as the Intent context and by the static adapter for dialogs;
        // onDestroy lets it go.
        currentActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("考点汇总");
        leftButton = (ImageView) findViewById(R.id.left_btn);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so the closing screen slides out with the right-side
                // animations instead of the default transition.
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        DaoResult dr = DataContext.getContext().doBexById("writing_exercise_list", "type=1");
        // A flag below 1 marks a failed query; the error dialog is shown but execution continues
        // and still reads dr.getItems().
        if (dr.getFlag() < 1) {
            DialogUtil.showDialog(this, "", "writing_exercise_list查询错误");
        }
        exerciseList = dr.getItems();
        ListView lv = (ListView) findViewById(R.id.list_view);
        // The adapter and the click handler share exerciseList, so a tapped position indexes the
        // same map the row displays.
        lv.setAdapter(new WritingListAdapter(this, exerciseList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row map itself is modified with ratio and is_kaodian, so those keys stay on
                // the shared list entry after navigation.
                Map param = exerciseList.get(position);
                List<Map> list = DataContext.getContext().doBexById("common_chapter_list", "a=" + param.get("id")).getItems();
                // The detail screen opens only when exactly one chapter comes back and its id
                // equals the group id; zero, several, or one differing chapter all go to the
                // chapter list.
                if (list.size() == 1) {
                    if (list.get(0).get("id").equals(param.get("id"))) {
                        List<Map> counts = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + param.get("id")).getItems();
                        // With no bookcount row the completed count is 0. For example, 7 completed
                        // of count 30 gives 700 / 30 = 23, stored as the string "23".
                        completedCount = counts.isEmpty() ? 0 : (Integer) counts.get(0).get("complet_count");
                        // Integer division truncates, and a count of 0 throws.
                        param.put("ratio", completedCount * 100 / ((Integer) param.get("count")) + "");
                        Intent intent = new Intent(currentActivity, ChapterListDetailActivity.class);
                        param.put("is_kaodian", "1");
                        intent.putExtra("param", (Serializable) param);
                        startActivity(intent);
                        overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else {
                        Intent intent = new Intent(currentActivity, ChapterListActivity.class);
                        param.put("is_kaodian", "1");
                        intent.putExtra("param", (Serializable) param);
                        startActivity(intent);
                        overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                } else {
                    Intent intent = new Intent(currentActivity, ChapterListActivity.class);
                    param.put("is_kaodian", "1");
                    intent.putExtra("param", (Serializable) param);
                    startActivity(intent);
                    overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });
    }

    /**
     * Static nested class, so it holds no implicit activity reference and reaches the activity
     * only through currentActivity for error dialogs.
     */
    private static class WritingListAdapter extends BaseAdapter {

        private List items;
        private LayoutInflater inflater;

        public WritingListAdapter(Context context, List items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return (Map) items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled row view is reused and the layout is inflated only when none is offered;
            // on the success path every text and the bar are rewritten.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_chapter_list_item, null);
            }
            Map item = (Map) items.get(i);
            TextView tv = (TextView) convertView.findViewById(R.id.item_name);
            tv.setText((String) item.get("name"));
            // This query runs every time a row is bound, including while scrolling.
            DaoResult dr = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + item.get("id"));
            if (dr.getFlag() < 1) {
                // On failure the row returns with only its name set, so the count views keep
                // whatever a recycled view last held.
                DialogUtil.showDialog(currentActivity, "", "my_bookcount_list错误");
                return convertView;
            }
            // Only the first result row is read for the counts.
            Map result = dr.getItems().get(0);
            tv = (TextView) convertView.findViewById(R.id.all_count);
            tv.setText(result.get("complet_count") + "/" + item.get("count"));
            tv = (TextView) convertView.findViewById(R.id.error_count);
            tv.setText(result.get("error_count") + "道");
            tv = (TextView) convertView.findViewById(R.id.favorite_count);
            tv.setText(result.get("favorite_count") + "道");

            ClipDrawable clipDrawableLeft = (ClipDrawable) ((ImageView) convertView.findViewById(R.id.iv_image_clip_left)).getDrawable();
            // ClipDrawable levels run from 0 to 10000, so the bar shows the completed share: 15 of
            // 60 gives 150000 / 60 = 2500, a quarter of the image.
            clipDrawableLeft.setLevel((Integer) result.get("complet_count") * 10000 / (Integer) item.get("count"));
            return convertView;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
        // Clearing only when the stored reference is this instance leaves a newer instance's
        // reference untouched.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
