/*
 * Lists the error-question bank ("错题库") from userdb favorite records fetched with a=2, and opens
 * FavoriteReadActivity for a tapped row. The list is loaded in two steps. favorite_list_byType
 * returns rows whose test_id values are joined into testIds. favorite_list_globe, given a=2 and
 * b=testIds, then returns the rows shown. onCreate, the clear button's confirm handler and
 * onResume each repeat this load and reassign testIds and items together. Item clicks therefore
 * read the newest pair. onPause sets needsRefresh, and the next onResume reloads and installs a
 * fresh adapter.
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

public class ErrorListActivity extends AppCompatActivity {


    /**
     * Latest created instance, used as the Context for the item Intent and the confirm dialog.
     * onDestroy clears it only while it still points at the dying activity, so a newer instance
     * stays referenced.
     */
    private static AppCompatActivity instance;

    private Map param;

    private TextView titleText;
    private ImageView backButton;
    ListView listView;
    /**
     * Rows from favorite_list_globe, each read for "id", "name" and "counts". List positions map
     * straight onto this list because the current adapter is built on the same list object.
     */
    private List<Map> items;

    /**
     * False until the first pause, so the onResume that follows onCreate does not load the list a
     * second time.
     */
    boolean needsRefresh;
    /**
     * Comma-separated, single-quoted test_id values, e.g. '7','9'; empty when no record exists.
     */
    String testIds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter_list);
        instance = this;
        param = (Map) getIntent().getSerializableExtra("param");
        // First step: fetch the records whose test_id values select the rows to show.
        DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=2" );

        testIds = "";

        // Each row appends ,'id'. For test_id 7 then 9 the string grows to ,'7','9'.
        for(int i=0; i<r.getItems().size(); i++){
            Map m = r.getItems().get(i);
            testIds +=",'"+m.get("test_id")+"'";
        }
        // Drops the leading comma, so ,'7','9' becomes '7','9'. With no rows the string stays
        // empty and the next request is sent with b= and no value.
        if(testIds.length()>0){
            testIds = testIds.substring(1);
        }

        // Second step: the display rows for the collected ids replace items as a new list, so any
        // existing adapter would keep the old list.
        r = DataContext.getContext().doBexById("favorite_list_globe", "a="+2+"&b="+testIds);
        items = r.getItems();

        this.titleText = findViewById(R.id.title_text);
        this.titleText.setText("错题库");

        this.backButton = findViewById(R.id.left_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });


        this.listView = findViewById(R.id.list_view);
        this.listView.setAdapter(new ErrorListAdapter(this, items));

        // Opens the reader with a = the row id, b = the whole id list and c = "error" as the
        // source marker.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map item = items.get(position);

                Map p = new HashMap();
                p.put("a", item.get("id"));
                p.put("b", testIds);
                p.put("c", "error");
                Intent intent = new Intent(instance, FavoriteReadActivity.class);
                intent.putExtra("param", (Serializable) p);
                ErrorListActivity.this.startActivity(intent);
                ErrorListActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });

        RelativeLayout titleLayout = findViewById(R.id.title_layout);

        TextView clearBtn = new TextView(this);
        clearBtn.setText("清空");
        clearBtn.setTextColor(Color.parseColor("#FFFFFF"));
        clearBtn.setTextSize(AppUtils.sp2px(this, 6.0F));

        // Places the added "清空" (clear) label at the title bar's right edge, vertically centred,
        // with a 15dp right margin.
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
                // The dialog asks for confirmation and states that only local records are cleared,
                // not cloud ones. The first listener runs on confirm, the second on cancel.
                DialogUtil.showConfirmDialog(instance, "提示信息", "您确定要清空本地所有记录吗？此功能不能删除云端记录，如要清空，清空本地后请使用同步到云端记录。", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the a=2 records in userdb, then repeats the two-step load so the
                        // list shows what remains.
                        DataContext.getContext().doBexById("favorite_del", "dataBaseName=userdb&a="+2);

                        DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=2" );

                        testIds = "";

                        for(int i=0; i<r.getItems().size(); i++){
                            Map m = r.getItems().get(i);
                            testIds +=",'"+m.get("test_id")+"'";
                        }
                        if(testIds.length()>0){
                            testIds = testIds.substring(1);
                        }

                        r = DataContext.getContext().doBexById("favorite_list_globe", "a="+2+"&b="+testIds);
                        items = r.getItems();
                        // A new adapter is required because items now refers to a different list
                        // than the old adapter holds.
                        listView.setAdapter(new ErrorListAdapter(instance, items));
                        ((ErrorListAdapter)listView.getAdapter()).notifyDataSetChanged();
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
        // Any pause, including opening the reader, schedules a reload for when this screen
        // returns.
        needsRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新刷新一次已收藏列表
        if(needsRefresh) {
            // Cleared before loading so the reload runs once per pause.
            needsRefresh = false;
            DaoResult r = DataContext.getContext().doBexById("favorite_list_byType","dataBaseName=userdb&a=2" );

            testIds = "";
            for(int i=0; i<r.getItems().size(); i++){
                Map m = r.getItems().get(i);
                testIds +=",'"+m.get("test_id")+"'";
            }
            if(testIds.length()>0){
                testIds = testIds.substring(1);
            }


            r = DataContext.getContext().doBexById("favorite_list_globe", "a=" + 2 + "&b=" + testIds);
            items = r.getItems();
            // Rebuilt for the same reason as after clearing: the adapter holds the list it was
            // given.
            listView.setAdapter(new ErrorListAdapter(this, items));
            ((ErrorListAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Static nested adapter, so it keeps no reference to the activity, only the row list and an
     * inflater. getItemId returns the position itself.
     */
    private static class ErrorListAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public ErrorListAdapter(Context context,List items) {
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
            // Reuses a recycled row view when the ListView passes one; otherwise it inflates
            // activity_favorite_list_item.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_favorite_list_item, null);
            }

            View mainView = convertView;

            Map item = (Map) items.get(position);

            TextView itemName = mainView.findViewById(R.id.item_name);
            // The cast requires "name" to be a String; another type throws ClassCastException.
            itemName.setText((String)item.get("name"));

            TextView allCountText = mainView.findViewById(R.id.all_count);
            // Shows "共N题" (N questions in total). A missing "counts" value is concatenated as
            // null.
            allCountText.setText("共"+ item.get("counts") + "题");
            return convertView;
        }
    }

}
