/*
 * Shows one chapter's sections, each row marked with an icon for its question type and with its
 * done, wrong and favourite counts. It takes the chapter map from the "param" extra. A tapped row
 * opens ReadActivity with that row. Three buttons lead elsewhere: random practice goes to
 * TestReadActivity and needs VIP access. The wrong-answer and favourites buttons read the user
 * database and open FavoriteReadActivity with the matching question ids. Like the chapter list, it
 * redraws its rows on return so the counts come from a fresh query.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetix.app.exercise.activity.detail.ReadActivity;
import com.beltetix.app.exercise.activity.favorite.FavoriteReadActivity;
import com.beltetix.app.exercise.activity.testdetail.TestReadActivity;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterListDetailActivity extends AppCompatActivity {
	
	/**
	 * Static so the static adapter can show dialogs. It also gives the listeners a context, and it
	 * is cleared in onDestroy only if it still holds this instance.
	 */
	private static AppCompatActivity currentActivity;
	private Map param;
	private List<Map> items;
	private ImageView backButton;
	private TextView titleText;
	private TextView titleView;
	ListView listView;
	boolean needsRefresh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_list_detail);
		currentActivity = this;
		titleText = (TextView) findViewById(R.id.title_text);
		backButton = (ImageView) findViewById(R.id.left_btn);
		param = (Map) getIntent().getSerializableExtra("param");
		
		titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText((String)param.get("name"));
		
		// Sections are loaded once, keyed by chapter id as "a". After a failed query, a dialog is
		// shown and items is still taken from the result.
		DaoResult result = DataContext.getContext().doBexById("common_chaptertype_list", "a="+param.get("id"));
		if (result.getFlag()<1){
			DialogUtil.showDialog(this, "", "common_chaptertype_list查询错误");
		}
		items = result.getItems();
		
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ChapterDetailAdapter(this, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Map item = items.get(index);

				// The section row's map is passed as-is as ReadActivity's "param".
				Intent intent = new Intent(currentActivity, ReadActivity.class);
				intent.putExtra("param", (Serializable)item);
		        startActivity(intent);
		        overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});
		ImageView img = (ImageView) findViewById(R.id.random);
		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Users without VIP access get the upgrade dialog and stay on this screen.
				// Otherwise the whole chapter map is passed to TestReadActivity.
				if (!AppUtils.hasVipAccess(currentActivity)){
					AppUtils.showUpgradeDialog(currentActivity);
				} else {
					Intent intent = new Intent(currentActivity, TestReadActivity.class);
					intent.putExtra("param", (Serializable)param);
			        startActivity(intent);
			        overridePendingTransition(R.anim.leftin, R.anim.leftout);
				}
			}
		});
		img = (ImageView) findViewById(R.id.error);
		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Type 2 rows in the user database are this chapter's wrong answers. An empty
				// result shows a notice instead of opening a screen.
				DaoResult res = DataContext.getContext().doBexById("favorite_list", "dataBaseName=userdb&chapter_id="+param.get("id")+"&type=2");
				if (res.getItems().size()==0){
					DialogUtil.showDialog(currentActivity, "提示", "没有错题记录！");
				} else {
					// Builds a quoted, comma-separated id list: ids 5 and 9 give ",'5','9'", and
					// the substring then drops the leading comma to leave "'5','9'".
					String testIds = "";
					for (int i=0;i<res.getItems().size();i++){
						testIds+=",'"+res.getItems().get(i).get("test_id")+"'";
					}
					if (testIds.length()>0){
						testIds = testIds.substring(1);
					}
					Map currentParam = new HashMap();
					currentParam.put("a", param.get("id"));
					currentParam.put("b", testIds);
					// "a" is the chapter id, "b" the quoted id list and "c" the mode, so
					// FavoriteReadActivity can tell wrong-answer review from favourites.
					currentParam.put("c", "error");
					Intent intent = new Intent(currentActivity, FavoriteReadActivity.class);
					intent.putExtra("param", (Serializable)currentParam);
			        startActivity(intent);
			        overridePendingTransition(R.anim.leftin, R.anim.leftout);
				}
			
			}
		});
		img = (ImageView) findViewById(R.id.favorites);
		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Same flow as the wrong-answer button, but type 1 rows are favourites and the
				// mode sent is "favorite".
				DaoResult res = DataContext.getContext().doBexById("favorite_list", "dataBaseName=userdb&chapter_id="+param.get("id")+"&type=1");
				if (res.getItems().size()==0){
					DialogUtil.showDialog(currentActivity, "提示", "没有收藏记录！");
				} else {
					String testIds = "";
					for (int i=0;i<res.getItems().size();i++){
						testIds+=",'"+res.getItems().get(i).get("test_id")+"'";
					}
					if (testIds.length()>0){
						testIds = testIds.substring(1);
					}
					Map currentParam = new HashMap();
					currentParam.put("a", param.get("id"));
					currentParam.put("b", testIds);
					currentParam.put("c", "favorite");
					Intent intent = new Intent(currentActivity, FavoriteReadActivity.class);
					intent.putExtra("param", (Serializable)currentParam);
			        startActivity(intent);
			        overridePendingTransition(R.anim.leftin, R.anim.leftout);
				}
			}
		});
		// Set by ChapterListActivity when its own param has "is_kaodian". INVISIBLE keeps the two
		// sections' space in the layout while hiding them.
		if ("1".equals(param.get("is_kaodian"))){
			LinearLayout randomLayout = (LinearLayout) findViewById(R.id.randomLayout);
			LinearLayout errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
			randomLayout.setVisibility(View.INVISIBLE);
			errorLayout.setVisibility(View.INVISIBLE);
			
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Marks that a child screen may have changed the counts, so onResume redraws the rows.
		needsRefresh=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh){
			needsRefresh = false;
			((ChapterDetailAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}

	// 不再持有已销毁的界面
	@Override
	protected void onDestroy() {
		// Only clears the reference if it still points to this instance, so a newer instance is
		// not cleared.
		if (currentActivity == this) {
			currentActivity = null;
		}
		super.onDestroy();
	}

	private static class ChapterDetailAdapter extends BaseAdapter{
		private List items;
		private LayoutInflater inflater;
		public ChapterDetailAdapter(Context context, List data){
			items = data; 
			inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return items.size();
		}
		public Object getItem(int position) {		
			return (Map) items.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.activity_chapter_list_detail_item, null);
			}
			Map item = (Map) items.get(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image_icon);

			// test_type values "1" to "4" pick the icons: single select, double select, judge and
			// other. Any other value leaves the image as it is.
			if ("1".equals((String)item.get("test_type"))) {
				imageView.setImageResource( R.drawable.single_select);
			} else if ("2".equals((String)item.get("test_type"))) {
				imageView.setImageResource( R.drawable.double_select);
			} else if ("3".equals((String)item.get("test_type"))) {
				imageView.setImageResource( R.drawable.judge);
			} else if ("4".equals((String)item.get("test_type"))) {
				imageView.setImageResource( R.drawable.other_icon);
			}

			TextView nameView = (TextView)convertView.findViewById(R.id.item_name);
			nameView.setText((String)item.get("type_name"));
			
			// Counts are looked up per section row and question type in the user database. Because
			// this runs on every bind, notifyDataSetChanged in onResume shows fresh values.
			DaoResult res = DataContext.getContext().doBexById("my_chaptertypecount_list", "dataBaseName=userdb&a="+item.get("id")+"&b="+item.get("test_type"));
			if (res.getFlag()<1){
				DialogUtil.showDialog(currentActivity, "", "my_chaptertypecount_list");
				return convertView;
			}
			Map count = res.getItems().get(0);
			TextView countView = (TextView) convertView.findViewById(R.id.all_count);
			// Shows done over total, so 3 done of 12 reads "3/12". The wrong and favourite counts
			// below get the "道" suffix.
			countView.setText(count.get("complet_count")+"/"+item.get("count"));
			TextView errorView = (TextView) convertView.findViewById(R.id.error_count);
			errorView.setText(count.get("error_count")+"道");
			TextView favoriteView = (TextView) convertView.findViewById(R.id.favorite_count);
			favoriteView.setText(count.get("favorite_count")+"道");

			return convertView;
		}
	}
}
