/*
 * Shows a list of model names as text rows and reports a tapped row to the listener given at
 * construction. The list is kept by reference, so row count and order follow the caller's list
 * each time it is counted or bound. Each row is inflated from item_brand_name and filled in
 * bindData. bindData also gives the row a click handler that passes the model string and the row's
 * current adapter position.
 */
package com.hihonor.print.password.brand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.hihonor.printassistant.R;

import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.List;

/**
 * 适配器
 */

public class CanonNoScreenAdapter extends RecyclerView.Adapter {
    private List<String> mModelList;
    private OnModelClickedListener listener;

    /**
     * Canon无屏打印机型号
     *
     * @param mModelList 型号集合
     * @param listener   监听
     */
    public CanonNoScreenAdapter(List<String> mModelList, OnModelClickedListener listener) {
        this.mModelList = mModelList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mModelList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates MyHolder, so this check always passes for holders
        // made by this adapter.
        if (holder instanceof MyHolder) {
            MyHolder myHolder = (MyHolder) holder;
            myHolder.bindData(mModelList.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_brand_name, parent, false);
        return new MyHolder(view);
    }

    /**
     * MyHolder
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        HwTextView brandName;

        /**
         * View
         *
         * @param itemView View
         */
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            brandName = itemView.findViewById(R.id.brand_name);
        }

        /**
         * bindData
         *
         * @param brandModel 型号
         */
        public void bindData(String brandModel) {
            brandName.setText(brandModel);
            // Rebinding a recycled row replaces its old listener, so a click always reports the
            // model the row shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not at bind time.
                    // PrinterModelSelectFragment uses it to index its own list.
                    listener.onItemClick(brandModel, getAdapterPosition());
                }
            });
        }
    }

    /**
     * OnModelClickedListener
     */
    public interface OnModelClickedListener {

        /**
         * 点击事件
         *
         * @param model    型号
         * @param position 位置
         */
        void onItemClick(String model, int position);
    }
}
