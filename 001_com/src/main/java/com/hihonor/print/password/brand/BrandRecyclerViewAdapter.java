package com.hihonor.print.password.brand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.List;

/**
 * Show brands recycler view adapter, to bind the views in the RecyclerView
 */
public class BrandRecyclerViewAdapter extends RecyclerView.Adapter {
    private OnBrandClickedListener listener;

    // 定义一个集合
    private List<ImageBean> brandList;

    /**
     * BrandRecyclerViewAdapter construct function
     *
     * @param brandList the list of ImageBean
     * @param listener OnBrand clicked Listener
     */
    public BrandRecyclerViewAdapter(List<ImageBean> brandList, OnBrandClickedListener listener) {
        // The list is stored without copying. BrandChooseFragment passes its own mBrandList
        // instance.
        this.brandList = brandList;
        this.listener = listener;
    }

    /**
     * Returns the total number of items in the data set held by the adapter
     *
     * @return getItemCount
     */
    @Override
    public int getItemCount() {
        return brandList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // There is a single view type, so every holder comes from onCreateViewHolder and is a
        // MyHolder.
        MyHolder myHolder = (MyHolder) holder;
        myHolder.bindData(brandList.get(position));
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to an adapter position
     * @param viewType the view type of the new View
     * @return the ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_hw_brand_choose, parent, false);
        return new MyHolder(view);
    }

    /**
     * Callback for item taps. It receives the bound bean and its adapter position.
     */
    public interface OnBrandClickedListener {
        void onItemClick(ImageBean bean, int position);
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        HwTextView brandName;

        HwImageView brandIcon;

        /**
         * MyHolder construct function
         *
         * @param itemView item view
         */
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            brandName = itemView.findViewById(R.id.print_brand_name);
            brandIcon = itemView.findViewById(R.id.print_brand_icon);
        }

        /**
         * Bind the data to the layout
         *
         * @param imageBean the bean of ImageBean
         */
        public void bindData(ImageBean imageBean) {
            brandName.setText(imageBean.getTitle());
            brandIcon.setImageResource(imageBean.getDrawableIcon());
            // The listener is reset on every bind, so a recycled row reports the bean it currently
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 注意：这里的点击事件是用到了接口回调思想来实现的
                    listener.onItemClick(imageBean, getAdapterPosition());
                }
            });
        }
    }
}
