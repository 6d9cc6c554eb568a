/*
 * Lists the exercise chapters for one dimension. The title and query name come from the param1 and
 * param2 extras, the rows from the special_exercise_list query, and a static adapter draws each
 * row with the user's done, error and favorite counts and a completion bar. Tapping a row asks
 * common_chapter_list for its sections: a chapter whose only section is itself opens
 * ChapterListDetailActivity with a computed ratio, and any other case opens ChapterListActivity.
 * Either way the tapped row map is sent as the param extra, marked with is_kaodian when param3 is
 * "1". A static reference to the instance is set in onCreate and cleared in onDestroy.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专项练习列表
 */
public class SpecialExerciseActivity extends AppCompatActivity {
    private ImageView leftButton;
    private TextView titleText;

    private List<Map> chapterList;
    
    /**
     * Latest created instance; the static adapter shows its error dialogs with it and the click
     * handler uses it as the Intent context.
     */
    private static AppCompatActivity activity;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so the reference is ready by the time the list binds its
        // rows.
        SpecialExerciseActivity.activity = this;

        // 从Intent过来的参数
        Intent intent = this.getIntent();
        // 标题
        String dimName = (String) intent.getSerializableExtra("param1");
        // 查询用的维度名称
        String queryDimName = (String) intent.getSerializableExtra("param2");
        // 判断是选择考点
        String iskaodian = (String) intent.getSerializableExtra("param3");

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chapter_list);

        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(dimName);

        //左侧按钮
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialExerciseActivity.this.finish();
                SpecialExerciseActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // 查询参数
        Map inMap = new HashMap();
        // The list query is filtered by the dimension name under the key dimname.
        inMap.put("dimname", queryDimName);

        // 取数
        DaoResult daoResult =  DataContext.getContext().doBexById("special_exercise_list", inMap);

        // A flag below 1 marks a failed query; the dialog is shown, yet the items are still read
        // and bound.
        if (daoResult.getFlag() < 1) {
            DialogUtil.showDialog(this, "",dimName + "查询错误");
        }

        // 章节列表
        chapterList = daoResult.getItems();

        // 章节列表
        ListView listView = (ListView) findViewById(R.id.list_view);
        // Adapter and click listener share the chapterList instance, so a position means the same
        // row in both.
        ChapterItemAdapter listViewItemAdapter = new ChapterItemAdapter(this, chapterList);
        listView.setAdapter(listViewItemAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the list's own map, so the ratio and is_kaodian keys put into it below
                // stay on the row.
                Map paramMap = chapterList.get(position);
                // 小节是否只有一只章节（是否要是实现从章节列表直接到题列表）
                DaoResult daoResult = DataContext.getContext().doBexById("common_chapter_list", "a=" + paramMap.get("id"));
                // Sections are looked up with the chapter id passed as a=<id>.
                List sectionList = daoResult.getItems();
                if (sectionList.size() == 1) {
                    // One section carrying the chapter's own id means the chapter has no
                    // sub-sections, so the detail screen opens straight away.
                    if (((Map)sectionList.get(0)).get("id").equals(paramMap.get("id"))) {
                        List<Map> counts = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + paramMap.get("id")).getItems();
                        totalDone = counts.isEmpty() ? 0 : (Integer) counts.get(0).get("complet_count");
                        // "ratio" is a whole-number percentage from integer division, e.g.
                        // totalDone 7 of count 20 gives "35"; a count of 0 gives "0", as the
                        // row's bar does.
                        int count = (Integer) paramMap.get("count");
                        paramMap.put("ratio", "" + (count == 0 ? 0 : totalDone * 100 / count));
                        Intent intent = new Intent(SpecialExerciseActivity.activity, ChapterListDetailActivity.class);
                        // is_kaodian is only ever set to "1" here; when param3 is anything else
                        // the key is not touched.
                        if ("1".equals(iskaodian)) {
                            paramMap.put("is_kaodian", "1");
                        }
                        intent.putExtra("param", (Serializable) paramMap);
                        SpecialExerciseActivity.this.startActivity(intent);
                        SpecialExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else {
                        // 传递的参数：查询参数
                        Intent intent = new Intent(SpecialExerciseActivity.activity, ChapterListActivity.class);
                        if ("1".equals(iskaodian)) {
                            paramMap.put("is_kaodian", "1");
                        }
                        intent.putExtra("param", (Serializable) paramMap);
                        SpecialExerciseActivity.this.startActivity(intent);
                        SpecialExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                } else {
                    // 传递的参数：查询参数
                    Intent intent = new Intent(SpecialExerciseActivity.activity, ChapterListActivity.class);
                    if ("1".equals(iskaodian)) {
                        paramMap.put("is_kaodian", "1");
                    }
                    intent.putExtra("param", (Serializable) paramMap);
                    SpecialExerciseActivity.this.startActivity(intent);
                    SpecialExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });
    }

    /**
     * Done count of the chapter tapped last, read when it opens its detail screen directly.
     */
    private static int totalDone;
    /**
     * Binds chapter maps to rows of activity_chapter_list_item; being static, it reaches the
     * activity only through the static reference.
     */
    private static class ChapterItemAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        private List items;

        public ChapterItemAdapter(Context context, List chapterList) {
            this.items = chapterList;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 有则复用，没有则按布局文件加载并缓存
            if (null == convertView) {
                // Inflated without a parent, so the item layout's root layout parameters are not
                // applied.
                convertView = inflater.inflate(R.layout.activity_chapter_list_item, null);
            }
            // 标题元素
            Map item = (Map)this.items.get(position);
            
            // 标题
            TextView titleText = (TextView) convertView.findViewById(R.id.item_name);
            String chapterName = (String) item.get("name");
            titleText.setText(chapterName);

            // The count query runs on every bind, including each time a recycled row is reused
            // while scrolling.
            DaoResult result_sqlite = DataContext.getContext().doBexById("my_bookcount_list","dataBaseName=userdb&a=" +item.get("id") );
            // On failure only the name has been set, so a reused row keeps the counts and bar of
            // whatever chapter it showed before.
            if(result_sqlite.getFlag() < 1){
                DialogUtil.showDialog(activity, "","my_bookcount_list错误");
                return convertView;
            }

            // The first returned row supplies complet_count, error_count and favorite_count.
            Map item_sqlite = result_sqlite.getItems().get(0);

            TextView doneText = (TextView) convertView.findViewById(R.id.all_count);
            doneText.setText(item_sqlite.get("complet_count")+"/"+item.get("count"));

            TextView errorCountText = (TextView) convertView.findViewById(R.id.error_count);
            errorCountText.setText(item_sqlite.get("error_count")+"道");

            TextView favoriteCountText = (TextView) convertView.findViewById(R.id.favorite_count);
            favoriteCountText.setText(item_sqlite.get("favorite_count") + "道");

            // 完成率
            ClipDrawable clipDrawable;
            clipDrawable = (ClipDrawable) ((ImageView)convertView.findViewById(R.id.iv_image_clip_left)).getDrawable();
            // A missing or zero count gives level 0 and keeps the division below from dividing by
            // zero.
            if(item.get("count") == null || (int) item.get("count") == 0){
                clipDrawable.setLevel(0);
            }
            else{
                // ClipDrawable levels span 0 to 10000: 7 done of 20 gives 7 * 10000 / 20 = 3500,
                // so 35% of the bar shows.
                clipDrawable.setLevel((int) item_sqlite.get("complet_count") * 10000 / (int) item.get("count"));
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return (Map)this.items.get(position);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
        // Compared first so that destroying an older instance does not clear a newer one's
        // reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
