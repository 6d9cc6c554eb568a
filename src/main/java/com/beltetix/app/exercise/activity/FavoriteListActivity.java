/*
 * Lists the favorites bank ("收藏库") from userdb favorite records fetched with a=1, and opens
 * FavoriteReadActivity for a tapped row. Loading takes two requests. favorite_list_byType supplies
 * test_id values that are joined into testIds. favorite_list_globe, given a=1 and that list,
 * supplies the rows displayed. onCreate, the confirmed clear action and onResume each perform the
 * load and reassign testIds and items as a pair, so a click always uses matching values.
 * needsRefresh links onPause to onResume: after any pause the list is reloaded and a new adapter
 * installed.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.activity.favorite.FavoriteReadActivity;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteListActivity extends AppCompatActivity {


    /**
     * Static pointer to the newest instance, used as the Context for the reader Intent and the
     * confirm dialog. onDestroy nulls it only if it still refers to the activity being destroyed.
     */
    private static AppCompatActivity instance;

    private Map param;

    private TextView titleText;
    private ImageView backButton;
    ListView listView;
    /**
     * Rows read for "id", "name" and "counts". The current adapter shares this exact list, which
     * lets click positions index it directly.
     */
    private List<Map> items;

    /**
     * Starts false, so the first onResume after onCreate skips a redundant reload.
     */
    boolean needsRefresh;
    /**
     * Quoted ids joined by commas, e.g. '3','5'; an empty string when nothing is stored.
     */
    String testIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter_list);
        instance = this;
        param = (Map) getIntent().getSerializableExtra("param");

        // Step one: get the stored records and collect their test_id values.
        DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=1" );

        testIds = "";

        // Appends ,'id' per row; ids 3 and 5 produce ,'3','5'.
        for(int i=0; i<r.getItems().size(); i++){
            Map m = r.getItems().get(i);
            testIds +=",'"+m.get("test_id")+"'";
        }
        // Strips the first comma to give '3','5'. When there are no rows the string remains empty
        // and the request below carries an empty b value.
        if(testIds.length()>0){
            testIds = testIds.substring(1);
        }

        // Step two: fetch the displayed rows for those ids; items becomes a new list object.
        r = DataContext.getContext().doBexById("favorite_list_globe", "a="+1+"&b="+testIds);
        items = r.getItems();


        this.titleText = findViewById(R.id.title_text);
        this.titleText.setText("收藏库");

        this.backButton = findViewById(R.id.left_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });


        this.listView = findViewById(R.id.list_view);
        this.listView.setAdapter(new FavoriteListAdapter(this, items));

        // Passes the tapped row's id as a, the full id list as b and "favorite" as c to the
        // reader.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map item = items.get(position);

                Map p = new HashMap();
                p.put("a", item.get("id"));
                p.put("b", testIds);
                p.put("c", "favorite");
                Intent intent = new Intent(instance, FavoriteReadActivity.class);
                intent.putExtra("param", (Serializable) p);
                FavoriteListActivity.this.startActivity(intent);
                FavoriteListActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });

        RelativeLayout titleLayout = findViewById(R.id.title_layout);

        TextView clearBtn = new TextView(this);
        clearBtn.setText("清空");
        clearBtn.setTextColor(Color.parseColor("#FFFFFF"));
        clearBtn.setTextSize(AppUtils.sp2px(this, 6.0F));

        // Right-aligns the clear label in title_layout, centres it vertically and keeps 15dp from
        // the edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.rightMargin = AppUtils.dp2px(this, 15.0F);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        clearBtn.setLayoutParams(lp);

        titleLayout.addView(clearBtn);

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation warns that local records are cleared but cloud records are not.
                // Confirm runs the first listener; cancel runs the second, which only dismisses.
                DialogUtil.showConfirmDialog(instance, "提示信息", "您确定要清空本地所有记录吗？此功能不能删除云端记录，如要清空，清空本地后请使用同步到云端记录。", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the a=1 records, then reloads with the same two steps.
                        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a="+1);

                        DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=1" );

                        testIds = "";

                        for(int i=0; i<r.getItems().size(); i++){
                            Map m = r.getItems().get(i);
                            testIds +=",'"+m.get("test_id")+"'";
                        }
                        if(testIds.length()>0){
                            testIds = testIds.substring(1);
                        }

                        r = DataContext.getContext().doBexById("favorite_list_globe", "a="+1+"&b="+testIds);
                        items = r.getItems();
                        // A fresh adapter is needed because the old one still points at the
                        // previous list.
                        listView.setAdapter(new FavoriteListAdapter(instance, items));
                        ((FavoriteListAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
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
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Schedules a reload for the next onResume, e.g. after returning from the reader.
        needsRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新刷新一次已收藏列表
        if(needsRefresh) {
            // Reset first so the reload happens once per pause.
            needsRefresh = false;
            DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=1" );

            testIds = "";
            for(int i=0; i<r.getItems().size(); i++){
                Map m = r.getItems().get(i);
                testIds +=",'"+m.get("test_id")+"'";
            }
            if(testIds.length()>0){
                testIds = testIds.substring(1);
            }


            r = DataContext.getContext().doBexById("favorite_list_globe", "a=" + 1 + "&b=" + testIds);
            items = r.getItems();
            // New adapter around the newly fetched list.
            listView.setAdapter(new FavoriteListAdapter(this, items));
            ((FavoriteListAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Static nested adapter holding only the row list and an inflater. Item ids equal positions.
     */
    private static class FavoriteListAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public FavoriteListAdapter(Context context, List items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            Map p = (Map) items.get(position);
            return p;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates activity_favorite_list_item only when the ListView has no recycled view to
            // reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_favorite_list_item, null);
            }

            View mainView = convertView;

            Map item = (Map) items.get(position);

            TextView itemName = mainView.findViewById(R.id.item_name);
            // "name" must be a String or the cast throws ClassCastException.
            itemName.setText((String)item.get("name"));

            TextView allCountText = mainView.findViewById(R.id.all_count);
            // Renders "共N题" (N questions in total); a missing count shows as null.
            allCountText.setText("共"+item.get("counts")+"题");
            return convertView;
        }
    }

}
