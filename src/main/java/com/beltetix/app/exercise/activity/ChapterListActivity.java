/*
 * Lists the chapters under the item passed in the "param" extra, and shows each chapter's done,
 * wrong and favourite counts and a progress bar. The chapter rows come from one query when the
 * screen is created. The per-chapter counts are queried again from the user database each time a
 * row is drawn. Returning to this screen redraws the rows, so the counts show progress made in
 * later screens. A tapped row opens ChapterListDetailActivity with that row's map as its "param".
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

public class ChapterListActivity extends AppCompatActivity {
	
	/**
	 * Kept static so the static adapter and the listeners can show dialogs or start screens from
	 * the current instance. It is cleared in onDestroy.
	 */
	private static AppCompatActivity currentActivity;
	private Map param;
	private List<Map> items;
	private ImageView backButton;
	private TextView titleText;
	ListView listView;
	/**
	 * Set in onPause so that the next onResume redraws the list once. onCreate leaves it false, so
	 * the first resume does not redraw.
	 */
	boolean needsRefresh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_list);
		currentActivity = this;
		param = (Map) getIntent().getSerializableExtra("param");
		// The "id" of the passed-in item is the query argument "a". A flag below 1 shows an error
		// dialog, but items is still read from the result.
		DaoResult result = DataContext.getContext().doBexById("common_chapter_list", "a="+param.get("id"));
		if (result.getFlag()<1){
			DialogUtil.showDialog(this, "", "common_chapter_list查询错误");
		}
		items = result.getItems();
		
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText((String) param.get("name"));
		backButton = (ImageView) findViewById(R.id.left_btn);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});
		
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ChapterListAdapter(this, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Map item = items.get(index);
				Intent intent = new Intent(currentActivity, ChapterListDetailActivity.class);
				// The flag is written into the row's own map, which is also the list item, so it
				// stays set for later taps. ChapterListDetailActivity reads it as "1" to hide its
				// random and wrong-answer sections.
				if (param.containsKey("is_kaodian")){
					item.put("is_kaodian", "1");
					
				}
				intent.putExtra("param", (Serializable)item);
		        startActivity(intent);
		        overridePendingTransition(R.anim.leftin, R.anim.leftout);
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
		// Only clears the reference if it still points to this instance, so a newer instance that
		// registered itself is not cleared.
		if (currentActivity == this) {
			currentActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		needsRefresh=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh){
			needsRefresh = false;
			((ChapterListAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	private static int completedCount = 0;
	private static class ChapterListAdapter extends BaseAdapter{
		private List items;
		private LayoutInflater inflater;
		public ChapterListAdapter(Context context, List data){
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
		/**
		 * Runs a database query each time a row is bound, so notifyDataSetChanged is enough to
		 * refresh the counts. Recycled rows are reused, and a new row is inflated only when none
		 * is given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.activity_chapter_list_item, null);
			}
			Map item = (Map) items.get(position);
			TextView nameView = (TextView)convertView.findViewById(R.id.item_name);
			nameView.setText((String)item.get("name"));
			
			DaoResult res = DataContext.getContext().doBexById("my_chaptercount_list", "dataBaseName=userdb&a="+item.get("id"));
			if (res.getFlag()<1){
				DialogUtil.showDialog(currentActivity, "", "my_chaptercount_list错误");
				// On a failed count query the row comes back with only its name updated.
				return convertView;
			}
			Map count = res.getItems().get(0);
			TextView countView = (TextView)convertView.findViewById(R.id.all_count);
			countView.setText(count.get("complet_count")+"/"+item.get("count"));
			completedCount = (Integer)count.get("complet_count");
			TextView errorView = (TextView) convertView.findViewById(R.id.error_count);
			errorView.setText(count.get("error_count")+"道");
			TextView favoriteView = (TextView) convertView.findViewById(R.id.favorite_count);
			favoriteView.setText(count.get("favorite_count")+"道");
			ImageView iv = (ImageView)convertView.findViewById(R.id.iv_image_clip_left);
			ClipDrawable clipDrawable =(ClipDrawable) iv.getDrawable();
			// ClipDrawable levels run from 0 to 10000, and integer math scales done/total onto
			// that range: 3 of 12 gives 3*10000/12 = 2500, which shows a quarter of the bar.
			clipDrawable.setLevel((Integer)count.get("complet_count")*10000/(Integer)item.get("count"));
			return convertView;
		}
	}
}
