/*
 * Shows the interview exercise list and decides which screen a tap opens. Rows with type=1 are
 * queried and drawn by an adapter. For each row, the adapter runs a stats query to add
 * completed/total, error and favorite counts and a clipped progress image. A tap queries the row's
 * chapters. Only when exactly one chapter comes back and its id equals the tapped row's id does it
 * open the detail screen with a completion ratio; every other case opens the chapter list. The
 * static currentActivity, set in onCreate and cleared in onDestroy, is the context used by the
 * click handler and the adapter.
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
 * 面试
 */
public class InterviewExerciseActivity extends AppCompatActivity {

    /**
     * The live instance, reached from the static adapter and used as the Intent context on taps.
     */
    private static AppCompatActivity currentActivity;
    private ImageView leftButton;
    private TextView titleView;
    private List<Map> exerciseList;

    /**
     * Static and shared across instances; it only moves the stats count into the ratio on the same
     * tap.
     */
    private static int completedCount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter_list);
        titleView = (TextView) this.findViewById(R.id.title_text);
        titleView.setText("章节练习");

        leftButton = (ImageView) this.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        DaoResult daoResult = DataContext.getContext().doBexById("interview_exercise_list", "type=1");
        // A failed query shows a dialog, but the list is still built from the result's items.
        if(daoResult.getFlag()<1){
            DialogUtil.showDialog(InterviewExerciseActivity.this,"","interview_exercise_list查询错误");
        }

        exerciseList = daoResult.getItems();

        ListView listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(new InterviewExerciseAdapter(InterviewExerciseActivity.this,exerciseList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Same index as the adapter, since both read exerciseList.
                Map map = exerciseList.get(position);

                DaoResult daoResult = DataContext.getContext().doBexById("common_chapter_list", "a="+map.get("id"));
                List childList=daoResult.getItems();
                // Only a result of exactly one chapter can lead to the detail screen; zero or
                // several go to the chapter list.
                if(childList.size()==1){
                    Map childMap = (Map)childList.get(0);
                    // A single chapter that carries the tapped row's own id opens the detail
                    // screen. A single chapter with a different id still goes to the chapter list.
                    if(childMap.get("id").equals(map.get("id"))){
                        List<Map> counts = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a="+map.get("id")).getItems();
                        // Empty stats count as zero completed. The ratio uses integer division,
                        // e.g. 3 of 12 gives 3*100/12 = 25, stored as "25", and 1 of 3 gives 33
                        // because the remainder is dropped. The value is written into the list
                        // entry itself.
                        completedCount = counts.isEmpty() ? 0 : (Integer) counts.get(0).get("complet_count");
                        //加入完成比例参数
                        map.put("ratio",""+completedCount*100/(int) map.get("count"));
                        Intent intent = new Intent(InterviewExerciseActivity.currentActivity, ChapterListDetailActivity.class);
                        intent.putExtra("param", (Serializable) map);
                        startActivity(intent);
                        overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }else{
                        Intent intent = new Intent(InterviewExerciseActivity.currentActivity, ChapterListActivity.class);
                        intent.putExtra("param", (Serializable) map);
                        startActivity(intent);
                        overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                }else{
                    // Taken for zero chapters as well as for several.
                    Intent intent = new Intent(InterviewExerciseActivity.currentActivity, ChapterListActivity.class);
                    intent.putExtra("param", (Serializable) map);
                    startActivity(intent);
                    overridePendingTransition(R.anim.leftin, R.anim.leftout);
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
        // Left alone if a newer instance has already replaced the reference.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the same list the activity indexes on click, so positions line up.
     */
    private static class InterviewExerciseAdapter extends BaseAdapter{
        private List items;
        private LayoutInflater inflater;

        public InterviewExerciseAdapter(Context context,List items){
            this.items=items;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount(){
            return items.size();
        }

        public Object getItem(int position){
            return (Map)items.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            // A recycled view keeps its old stat texts if the stats query below fails, because
            // only the name is set before that check.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.activity_chapter_list_item, null);
            }

            Map map = (Map)items.get(position);

            TextView lblName =  (TextView) convertView.findViewById(R.id.item_name);
            lblName.setText((String)map.get("name"));

            // Queried again for every row drawn, on the UI thread.
            DaoResult daoResult = DataContext.getContext().doBexById("my_bookcount_list", "dataBaseName=userdb&a="+map.get("id"));
            if(daoResult.getFlag()<1){
                DialogUtil.showDialog(InterviewExerciseActivity.currentActivity,"","my_bookcount_list错误");
                return convertView;
            }
            // Assumes a successful result has a first row.
            Map statMap = daoResult.getItems().get(0);
            TextView allCountView =  (TextView) convertView.findViewById(R.id.all_count);
            allCountView.setText(statMap.get("complet_count")+"/"+map.get("count"));

            TextView errorCountView =  (TextView) convertView.findViewById(R.id.error_count);
            errorCountView.setText(statMap.get("error_count")+"道");

            TextView favoriteCountView =  (TextView) convertView.findViewById(R.id.favorite_count);
            favoriteCountView.setText(statMap.get("favorite_count")+"道");

            ImageView imageViewLeft = (ImageView) convertView.findViewById(R.id.iv_image_clip_left);
            ClipDrawable clipDrawable = (ClipDrawable) imageViewLeft.getDrawable();
            // Scales completed/total to the 0 to 10000 level range of ClipDrawable, e.g. 6 of 8
            // gives 60000/8 = 7500, which shows three quarters.
            clipDrawable.setLevel((int)statMap.get("complet_count")*10000/(int)map.get("count"));

            return convertView;
        }
    }
}
