/*
 * RecyclerView adapter that lists pattern entries, using each entry's getType as the view type.
 * Both known types get a new StateInnerView per holder. On bind, the entry fills that view and
 * gets taps on it back through its onClick. The caller's list is copied at construction, so later
 * changes to that list are not shown.
 */
package com.hihonor.print.ui.preview.pattern;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.MyViewHolder> {
    public static final int TYPE_STATE_PATTERN = 0;

    public static final int TYPE_BUTTON_PATTERN = 1;
    private LayoutInflater mInflater;
    private List<PatternItem> mItemList = new ArrayList<>();

    private Context mContext;

    public PatternAdapter(Context context, List<PatternItem> itemList) {
        mItemList.clear();
        mItemList.addAll(itemList);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // If the entry at a position is null, the base adapter's view type is used instead of the
        // entry's type.
        if (mItemList != null && mItemList.get(position) != null) {
            return mItemList.get(position).getType();
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if (mItemList == null || mItemList.get(position) == null) {
            return;
        }

        final PatternItem patternItem = mItemList.get(position);
        patternItem.initInnerView(holder.mItemView);
        // The listener is replaced on every bind, so a recycled view sends taps to the entry now
        // at its position rather than the one it showed before.
        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                patternItem.onClick(holder.mItemView);
            }
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            // Both known types build the same row view; they differ only in how their entry fills
            // it and reacts to taps.
            case TYPE_BUTTON_PATTERN: {
                StateInnerView inner = new StateInnerView(mContext);
                return new MyViewHolder(inner);
            }
            case TYPE_STATE_PATTERN: {
                StateInnerView inner = new StateInnerView(mContext);
                return new MyViewHolder(inner);
            }
            default:
                return new MyViewHolder(null);
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        StateInnerView mItemView;


        MyViewHolder(StateInnerView itemView) {
            super(itemView);

            mItemView = itemView;
        }
    }
}
