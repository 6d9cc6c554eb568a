/*
 * Lists the reference items loaded from "reference_list" with "type=1". Each row shows
 * completed/total, error and favorite counts and a clipped progress image. Tapping an item queries
 * "common_chapter_list" for its children. If its only child has the item's own id, a completion
 * ratio is added and ChapterListDetailActivity opens; otherwise ChapterListActivity opens. Every
 * path adds "is_kaodian"="1" to the item map before passing it under "param". The adapter runs its
 * own "my_bookcount_list" query with "dataBaseName=userdb" for each row it draws.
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

public class ReferenceActivity extends AppCompatActivity {
    private TextView titleView;
    /**
     * Static handle to the live instance, used for intents in the click handler and as the dialog
     * context inside the static adapter.
     */
    private static AppCompatActivity activity;
    private ImageView backButton;
    private List<Map> items;
    /**
     * Static, so the last computed completion count is shared across instances and outlives this
     * screen; only the item click handler writes it.
     */
    private static int progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);
        //title
        this.titleView = findViewById(R.id.title_text);
        this.titleView.setText("必考考点");

//返回键
        this.backButton = findViewById(R.id.left_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReferenceActivity.this.finish();
                ReferenceActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });


        // Arguments here are a query-style string ("type=1"), whereas the registration and
        // password screens pass a Map.
        DaoResult result = DataContext.getContext().doBexById("reference_list", "type=1");

        if (result.getFlag() < 1) {
            DialogUtil.showDialog(this, "", "interview_exercise_list查询错误");
        }
        this.items = result.getItems();
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ReferenceAdapter(this, this.items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped item's map is modified below and then sent to the next screen, so the
                // list's own row gains the added keys.
                Map map = items.get(position);
                DaoResult result = DataContext.getContext().doBexById("common_chapter_list", "a=" + map.get("id"));
                List<Map> subItems = result.getItems();
                // The direct detail path needs exactly one child whose id equals the parent's id
                // under equals(). For example, Integer 5 matches Integer 5 but not the String "5".
                if (subItems.size() == 1) {
                    Map childMap = subItems.get(0);
                    if (childMap.get("id").equals(map.get("id"))) {
                        List<Map> counts = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + map.get("id")).getItems();
                        // No bookcount rows counts as zero progress; otherwise "complet_count"
                        // must be an Integer, or the cast throws.
                        ReferenceActivity.progress = counts.isEmpty() ? 0 : (Integer) counts.get(0).get("complet_count");
                        int count = (Integer) map.get("count");
                        // Integer percentage, truncated: 7 done of 30 gives 700 / 30 = 23, which
                        // is stored as the string "23".
                        int ratio = ReferenceActivity.progress * 100 / count;
                        map.put("ratio", "" + ratio);
                        Intent intent = new Intent(ReferenceActivity.activity, ChapterListDetailActivity.class);
                        // The same marker is added on all three paths before the map is
                        // serialized.
                        map.put("is_kaodian", "1");
                        intent.putExtra("param", (Serializable) map);
                        ReferenceActivity.this.startActivity(intent);
                        ReferenceActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else {
                        Intent intent = new Intent(ReferenceActivity.activity, ChapterListActivity.class);
                        map.put("is_kaodian", "1");
                        intent.putExtra("param", (Serializable) map);
                        ReferenceActivity.this.startActivity(intent);
                        ReferenceActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                } else {
                    // Any child count other than exactly one opens the chapter list.
                    Intent intent = new Intent(ReferenceActivity.activity, ChapterListActivity.class);
                    map.put("is_kaodian", "1");
                    intent.putExtra("param", (Serializable) map);
                    ReferenceActivity.this.startActivity(intent);
                    ReferenceActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    private static class ReferenceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List items;

        public ReferenceAdapter(Context context, List items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.activity_chapter_list_item, null);
            }

            // Rows are maps with "name", "id" and "count"; "count" must be an Integer for the cast
            // further down.
            Map data = (Map) items.get(position);

            TextView itemName = convertView.findViewById(R.id.item_name);
            itemName.setText((String) data.get("name"));

            // Runs one query per drawn row, every time getView is called, including while
            // scrolling. On a failed flag it shows a dialog and returns after setting only the
            // name, leaving the count views and clip level as they were.
            DaoResult result = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + data.get("id"));
            if (result.getFlag() < 1) {
                DialogUtil.showDialog(activity, "", "my_bookcount_list错误");
                return convertView;
            }
            // The first result row holds this item's counts.
            Map bookCount = result.getItems().get(0);
            TextView allCount = convertView.findViewById(R.id.all_count);
            TextView errorCount = convertView.findViewById(R.id.error_count);
            TextView favoriteCount = convertView.findViewById(R.id.favorite_count);
            // e.g. 12 completed of 40 shows "12/40".
            allCount.setText(bookCount.get("complet_count") + "/" + data.get("count"));
            errorCount.setText(bookCount.get("error_count") + "道");
            favoriteCount.setText(bookCount.get("favorite_count") + "道");

            int complet_count = (int) bookCount.get("complet_count");
            int count = (int) data.get("count");
            ImageView iv = convertView.findViewById(R.id.iv_image_clip_left);
            ClipDrawable clipDrawable = (ClipDrawable) iv.getDrawable();
            // ClipDrawable levels run from 0 to 10000, so the completed fraction is scaled to that
            // range: 12 of 40 gives 120000 / 40 = 3000, revealing 30% of the image. The image
            // view's drawable must be a ClipDrawable, or the cast throws.
            clipDrawable.setLevel(complet_count * 10000 / count);
            return convertView;
        }
    }
}
