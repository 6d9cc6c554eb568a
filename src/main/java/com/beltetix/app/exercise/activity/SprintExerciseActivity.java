/*
 * Shows the fixed 最新押题 list. Its rows come from the sprint_exercise_list query with type=1, and a
 * static adapter draws each one with the user's done, error and favorite counts and a completion
 * bar. Tapping a row asks common_chapter_list for its sections: a chapter whose only section is
 * itself opens ChapterListDetailActivity with a computed ratio, and otherwise ChapterListActivity
 * opens; each receives the row map as the param extra. A static reference to the instance, set in
 * onCreate and cleared in onDestroy, gives the adapter a dialog context.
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

/**
 * 最新押题列表
 */
public class SprintExerciseActivity extends AppCompatActivity {
    private ImageView leftButton;
    private TextView titleText;


    private List<Map> chapterList;
    
    /**
     * Static, so every instance shares it; each direct opening of a detail screen overwrites it.
     */
    private static int totalDone;
    /**
     * Latest created instance, used as the adapter's dialog context and the Intent context.
     */
    private static AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the views are built so the reference is ready when rows bind.
        SprintExerciseActivity.activity = this;

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chapter_list);

        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("最新押题");

        //左侧按钮
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SprintExerciseActivity.this.finish();
                // Finishing first lets the right_in/right_out pair animate this screen's exit.
                SprintExerciseActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // 取数
        DaoResult daoResult =  DataContext.getContext().doBexById("sprint_exercise_list", "type=1");

        // On a flag below 1 the dialog appears, but the items are still taken and bound.
        if (daoResult.getFlag() < 1) {
            DialogUtil.showDialog(this, "","sprint_exercise_list查询错误");
        }

        // 章节列表
        chapterList = daoResult.getItems();

        // 章节列表
        ListView listView = (ListView) findViewById(R.id.list_view);
        // The adapter holds the same list the click handler indexes, so positions agree.
        ChapterItemAdapter listViewItemAdapter = new ChapterItemAdapter(this, chapterList);
        listView.setAdapter(listViewItemAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own map: the ratio added below stays on the list item.
                Map paramMap = chapterList.get(position);
                
                // 小节是否只有一只章节（是否要是实现从章节列表直接到题列表）
                DaoResult daoResult = DataContext.getContext().doBexById("common_chapter_list", "a=" + paramMap.get("id"));
                List sectionList = daoResult.getItems();
                
                // Sections are fetched by chapter id; exactly one section whose id equals the
                // chapter id sends the user straight to the detail screen.
                if (sectionList.size() == 1) {
                    if (((Map)sectionList.get(0)).get("id").equals(paramMap.get("id"))) {
                        List<Map> counts = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a=" + paramMap.get("id")).getItems();
                        totalDone = counts.isEmpty() ? 0 : (Integer) counts.get(0).get("complet_count");
                        // A book with no questions yet gives "0", as its row's bar does.
                        int count = (Integer) paramMap.get("count");
                        // For example 7 done of 20 questions gives 7 * 100 / 20, sent as "35".
                        paramMap.put("ratio", "" + (count == 0 ? 0 : totalDone * 100 / count));
                        Intent intent = new Intent(SprintExerciseActivity.activity, ChapterListDetailActivity.class);
                        intent.putExtra("param", (Serializable) paramMap);
                        SprintExerciseActivity.this.startActivity(intent);
                        SprintExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                    else {
                        // 传递的参数：查询参数
                        Intent intent = new Intent(SprintExerciseActivity.activity, ChapterListActivity.class);
                        intent.putExtra("param", (Serializable) paramMap);
                        SprintExerciseActivity.this.startActivity(intent);
                        SprintExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                }
                else {
                    // 传递的参数：查询参数
                    Intent intent = new Intent(SprintExerciseActivity.activity, ChapterListActivity.class);
                    intent.putExtra("param", (Serializable) paramMap);
                    SprintExerciseActivity.this.startActivity(intent);
                    SprintExerciseActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });
    }
    // 列表 listView 列表项适配对象
    private static class ChapterItemAdapter extends BaseAdapter {
        
        /**
         * The list given by the activity, read by position.
         */
        private List items;
        private LayoutInflater inflater;

        public ChapterItemAdapter(Context context, List chapterList) {
            this.items = chapterList;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * 取列表条目
         */
        @Override
        public Object getItem(int position) {
            return (Map)this.items.get(position);
        }
        
        /**
         * 取列表条数
         */
        @Override
        public int getCount() {
            return this.items.size();
        }
        
        /**
         * 取列表条目ID
         */
        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        /**
         * 构造列表项视图
         */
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
            String chapterName = (String)item.get("name");
            titleText.setText(chapterName);

            // The count lookup runs on each bind, so scrolling repeats it for recycled rows.
            DaoResult result_sqlite = DataContext.getContext().doBexById("my_bookcount_list","dataBaseName=userdb&a=" +item.get("id") );
            // On failure only the name is updated; a reused row keeps the counts and bar from its
            // previous chapter.
            if(result_sqlite.getFlag() < 1){
                DialogUtil.showDialog(activity, "","my_bookcount_list错误");
                return convertView;
            }

            // Counts come from the first returned row.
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
            // A zero count sets level 0 so the division below never divides by zero.
            if((int) item.get("count") == 0){
                clipDrawable.setLevel(0);
            }
            else{
                // Levels run 0 to 10000: 3 done of 12 gives 3 * 10000 / 12 = 2500, a quarter of
                // the bar.
                clipDrawable.setLevel((int) item_sqlite.get("complet_count") * 10000 / (int) item.get("count"));
            }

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
        // Compared first so destroying an older instance leaves a newer one's reference in place.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
