/*
 * Shows the home screen: it runs three queries through the shared DataContext (the module list,
 * the total question count, and the learned, right, error and favorite counts from the user
 * database), stores the results in fields, then fills four count labels and a grid of modules.
 * GridAdapter draws each module row as an icon and a name, with the icon found by name through
 * getDrawableId. Tapping a cell loads the activity class named in that module's row and starts it
 * with three string extras taken from the same row. The queries run one after another inside
 * onCreateView, before any view is inflated, so the labels read whatever the fields hold by then.
 */
package com.beltetix.app.exercise.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment {

    /**
     * Rows of the module_list query. The adapter and the click listener share this one list, so a
     * grid position indexes the same row in both. Each row supplies name, iphone_icon,
     * iphone_classname, sql and is_kaodian.
     */
    private List<Map> moduleList;

    /**
     * Unanswered questions are shown as testCount minus recordCount, e.g. 500 total and 120
     * recorded gives 380.
     */
    private int testCount;
    private int recordCount;
    /**
     * 在学习记录中对应的数据
     */
    private int rightCount;
    /**
     * Filled from the same record_count row as rightCount; these stay 0 when that query fails.
     */
    private int errorCount;
    private int favoriteCount;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        //查模块列表

        DaoResult result = DataContext.getContext().doBexById("module_list", "type=1");
        // A failed query only shows a dialog; the grid then has no modules, and a failed count
        // leaves its counters at 0.
        if(result.getFlag()<1){
            DialogUtil.showDialog(getActivity(),"","module_list查询错误");
        }
        moduleList = result.getItems();

        //查总题数
        result = DataContext.getContext().doBexById("test_count", "");
        if(result.getFlag()<1){
            DialogUtil.showDialog(getActivity(),"","test_count查询错误");
        } else {
            // Only the first result row is read, and its count value must be a boxed Integer for
            // this cast to succeed.
            testCount = (Integer)result.getItems().get(0).get("count");
        }

        //查已学习数量，正确数量，错误数量，收藏数量
        result = DataContext.getContext().doBexById("record_count", "dataBaseName=userdb");
        if(result.getFlag()<1){
            DialogUtil.showDialog(getActivity(),"","record_count查询错误");
        } else {
            // The record_count query is expected to return one summary row holding all four
            // counts.
            Map recordMap = result.getItems().get(0);
            recordCount = (Integer)recordMap.get("count");
            rightCount = (Integer)recordMap.get("rightCount");
            errorCount = (Integer)recordMap.get("errorCount");
            favoriteCount = (Integer)recordMap.get("favoriteCount");
        }

        View root = inflater.inflate(R.layout.fragment_main, container, false);
        GridView gridview = (GridView) root.findViewById(R.id.gridview);
        TextView tv = (TextView) root.findViewById(R.id.title_text);
        tv.setText("人力资源三级题库");
        ImageView iv = (ImageView) root.findViewById(R.id.left_btn);
        iv.setVisibility(View.INVISIBLE);

        ((TextView)root.findViewById(R.id.rightCountTextView)).setText(rightCount+"");
        ((TextView)root.findViewById(R.id.errorCountTextView)).setText(errorCount+"");
        ((TextView)root.findViewById(R.id.noneCountTextView)).setText((this.testCount-this.recordCount)+"");
        ((TextView)root.findViewById(R.id.favoriteCountTextView)).setText(this.favoriteCount+"");

        // The adapter gets the same list reference as the click listener, so the two agree on
        // positions.
        gridview.setAdapter(new GridAdapter(getActivity(),moduleList));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into moduleList because getItemId and getItem are
                // both position-based.
                Map map = moduleList.get(position);
                String className = (String)map.get("iphone_classname");
                // The receiving activity reads the module's name, sql text and is_kaodian value
                // under the keys param1, param2 and param3.
                String param2 = (String)map.get("sql");
                String param1 = (String)map.get("name");
                String param3 = (String)map.get("is_kaodian");

                Class activityClass = null;
                try {
                    // If the class is not found, activityClass stays null and the Intent below is built
                    // with a null class.
                    activityClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(MainFragment.this.getContext(),activityClass)
                        .putExtra("param1",param1)
                        .putExtra("param2",param2)
                        .putExtra("param3",param3)
                );
                // Called after startActivity so that the slide-in and slide-out animations apply
                // to this transition.
                MainFragment.this.getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
        return root;
    }
    /**
     * Holds the module list by reference; getItem and getItemId both index it by position.
     */
    private static class GridAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public GridAdapter(Context context, List<Map> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return (Map)this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call and convertView is ignored, so the background
            // set below for one row can never carry over to a recycled row.
            convertView = inflater.inflate(R.layout.home_gridview_item, null);
            ImageView iv = (ImageView) convertView.findViewById(R.id.img_shoukuan);
            TextView tv = (TextView) convertView.findViewById(R.id.txt_shoukuan);
            Map map = (Map)this.items.get(position);
            String name = (String)map.get("name");
            // Only rows whose name is exactly the empty string get the line background; every
            // other row keeps the layout's default.
            if("".equals(name)){
                convertView.setBackgroundResource(R.drawable.home_gridview_item_line);
            }
            // An icon name with no matching drawable gives -1.
            int id = getDrawableId((String)map.get("iphone_icon"));
            iv.setImageResource(id);
            tv.setText(name);
            return convertView;
        }
    }
    /**
     * 按名称反射查找drawable资源ID，找不到时返回-1
     */
    protected static int getDrawableId(String fieldName) {
        // Stays -1 when the lookup or the read throws, because all three caught exceptions are
        // ignored.
        int resID = -1;
        Field field;
        try {
            field = R.drawable.class.getField(fieldName);
            // The fields of R.drawable are static, so the instance argument is null.
            resID = field.getInt(null);
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return resID;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
