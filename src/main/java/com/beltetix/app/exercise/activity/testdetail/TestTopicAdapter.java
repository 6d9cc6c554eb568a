/*
 * Draws one numbered cell per question map and reports taps through TopicClickListener. setData
 * hands over the question list and the settings map shared with the activity. setCurrentPosition
 * and setPreviousPosition redraw just those two cells. bindViewHolder colours each cell from those
 * positions, the isShowResult flag and the question's myIsRight value.
 */
package com.beltetix.app.exercise.activity.testdetail;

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

/**
 * 试题列表（适配器）
 */
public class TestTopicAdapter extends RecyclerView.Adapter {

    private List dataList;
    /**
     * A snapshot of the list size taken in setData; it stays 0, so no cell is bound, until setData
     * runs, and later size changes need another setData call.
     */
    private int itemCount;
    private Context context;
    private TopicClickListener mListener;

    private int currentPosition;
    private int previousPosition;

    private final LayoutInflater inflater;
    private final Resources resources;

    private Map settings;//设置


    public TestTopicAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTopicViewHolder(parent, viewType);
    }

    public TopicViewHolder createTopicViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((TopicViewHolder) holder, position);
    }

    public void bindViewHolder(final TopicViewHolder holder, final int position) {
        Map question = (Map) dataList.get(position);
        // Resets to the plain style first because recycled holders may still carry another cell's
        // colours; the numbers shown are 1-based.
        holder.numberText.setText(position + 1 + "");
        holder.numberText.setTextColor(Color.parseColor("#b3afaf"));
        holder.numberText.setBackgroundResource(R.drawable.bg_topic_no);
        if(previousPosition==position){
            holder.numberText.setBackgroundResource(R.drawable.bg_topic_no);
            holder.numberText.setTextColor(Color.parseColor("#b3afaf"));
        }
        // The current cell gets the highlight, but the answer checks below run later and override
        // its background, so during the test an answered current cell shows bg_topic_over.
        if(currentPosition==position){
            holder.numberText.setBackgroundResource(R.drawable.bg_topic_ok);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A listener must be set before any tap, since mListener is called without a
                // check.
                mListener.onTopicClick(holder, position);
            }
        });
        // In result mode, wrong ("0") and right ("1") answers get their own backgrounds; while
        // answering, any answered cell gets bg_topic_over; unanswered cells keep the background
        // set above.
        if ("1".equals((String)settings.get("isShowResult"))) {
            if ("0".equals(question.get("myIsRight"))) {
                holder.numberText.setBackgroundResource(R.drawable.bg_topic_false);
            }
            if ("1".equals(question.get("myIsRight"))) {
                holder.numberText.setBackgroundResource(R.drawable.bg_topic_true);
            }
        } else {
            if ("0".equals(question.get("myIsRight")) || "1".equals(question.get("myIsRight"))) {
                holder.numberText.setBackgroundResource(R.drawable.bg_topic_over);
            }
        }
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        public TextView numberText;

        public TopicViewHolder(View view) {
            super(view);
            numberText = (TextView) view.findViewById(R.id.tv_id);
        }

    }

    public void setOnTopicClickListener(TopicClickListener listener) {
        this.mListener = listener;
    }

    public interface TopicClickListener {
        public void onTopicClick(TopicViewHolder holder, int position);
    }

    public void setCurrentPosition (int currentPosition) {
        this.currentPosition = currentPosition;
        // Only this one cell is redrawn; the activity pairs this call with setPreviousPosition so
        // the old highlight is cleared as well.
        notifyItemChanged(currentPosition);
    }

    public void setPreviousPosition (int previousPosition) {
        this.previousPosition = previousPosition;
        notifyItemChanged(previousPosition);
    }

    public void setData(List data,Map settings) {
        this.dataList = data;
        this.settings = settings;
        itemCount = data.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

}
