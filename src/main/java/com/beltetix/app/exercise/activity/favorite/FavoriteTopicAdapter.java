/*
 * Renders one numbered cell per question in the reader's slide-up grid, using 1-based labels. Each
 * bind paints the default look, then the selection highlight, then a result background when the
 * item's "myIsRight" is "0" or "1", so an answered cell shows its result rather than the
 * highlight. The activity moves the highlight through setCurrentPosition and setPreviousPosition,
 * and taps are forwarded to the registered TopicClickListener.
 */
package com.beltetix.app.exercise.activity.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.ishared.qyrlzys3.R;

import java.util.List;
import java.util.Map;

public class FavoriteTopicAdapter extends RecyclerView.Adapter {
    private Context context;
    private List items;
    /**
     * Cached by setItems and 0 until then; changing the list without calling setItems leaves it
     * stale.
     */
    private int itemCount;
    private int currentPosition;//当前页的position
    private int previousPosition;//前一页的position

    private final LayoutInflater inflater;
    private final Resources resources;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTopicViewHolder((TopicViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTopicViewHolder(parent, viewType);
    }

    public FavoriteTopicAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    // 创建题号视图
    public TopicViewHolder createTopicViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(view);
    }

    // 绑定题号数据
    public void bindTopicViewHolder(TopicViewHolder holder, final int position) {
        // The order matters: defaults, then the previous and current checks, then myIsRight, which
        // overrides any highlight.
        Map mapItem = (Map)items.get(position);

        // 先设置textview的值，后设置背景
        holder.textView.setText(String.valueOf(position+1));
        holder.textView.setTextColor(Color.parseColor("#b3afaf"));
        holder.textView.setBackgroundResource(R.drawable.bg_topic_no);


        // Repaints the same defaults set just above, so a previous cell looks unselected.
        if(previousPosition == position){//previousPosition初值为0
            holder.textView.setBackgroundResource(R.drawable.bg_topic_no);
            holder.textView.setTextColor(Color.parseColor("#b3afaf"));

        }
        //高亮当前页
        if(currentPosition == position){//currentPosition初值为0
            holder.textView.setBackgroundResource(R.drawable.bg_topic_ok);

        }

        final TopicViewHolder holderTemp = holder;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be registered before a tap arrives, since clickListener is
                // called without a null check.
                clickListener.onTopicClick(holderTemp, position);
            }
        });

        if("0".equals(mapItem.get("myIsRight"))){
            holder.textView.setBackgroundResource(R.drawable.bg_topic_false);
        }
        if("1".equals(mapItem.get("myIsRight"))){
            holder.textView.setBackgroundResource(R.drawable.bg_topic_true);
        }
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        // RecyclerView中每一个条目对应的视图
        public TextView textView;

        public TopicViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.tv_id);
        }
    }

    private TopicClickListener clickListener;

    public interface TopicClickListener {
        void onTopicClick(TopicViewHolder holder, int position);
    }

    public void setOnTopicClickListener(TopicClickListener listener) {
        this.clickListener = listener;
    }

    public void setCurrentPosition(int position) {
        // 设置当前索引
        currentPosition = position;
        // Only the affected row is redrawn; callers must also redraw the old position, which
        // setPreviousPosition does.
        notifyItemChanged(currentPosition);
    }

    public void setPreviousPosition(int position) {
        // 选择过的索引
        previousPosition = position;
        // Rebinding the old cell drops its highlight; if it equals the current position the
        // current check still wins, because it runs later in the bind.
        notifyItemChanged(previousPosition);
    }

    public void setItems(List items) {
        // 设置数据源
        this.items =  items;
        // Counts the list once here, and a full refresh redraws every cell.
        itemCount = items.size();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }
}
