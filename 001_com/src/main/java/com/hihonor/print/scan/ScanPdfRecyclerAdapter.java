/*
 * Shows scanned pages as a RecyclerView list of thumbnails, each loaded from its ScanBean uri with
 * Glide and highlighted when selected. The adapter keeps the caller's list and listener. Each bind
 * attaches a click handler that passes the bean and its current adapter position back to the
 * listener. Changing the selection and refreshing the list are left to the caller.
 */
package com.hihonor.print.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import java.util.List;

public class ScanPdfRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is used directly, so changes to it appear once the caller notifies the
     * adapter.
     */
    private List<ScanBean> mScanPreviewList;
    private OnItemClickedListener itemClickListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout previewBackground;
        HwImageView previewImage;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.previewImage = (HwImageView) itemView.findViewById(R.id.scan_pdf_preview_image);
            this.previewBackground = (LinearLayout) itemView.findViewById(R.id.scan_pdf_preview_background);
        }

        /**
         * Both branches set the background because holders are reused; without clearing it, a
         * recycled row could keep the highlight of a previously selected page.
         */
        public void bindData(final ScanBean scanBean, OnItemClickedListener listener) {
            Glide.with(this.previewImage).load(scanBean.getUri()).into(this.previewImage);
            if (scanBean.isSelected()) {
                this.previewBackground.setBackgroundResource(R.drawable.scan_pdf_preview_bg);
            } else {
                this.previewBackground.setBackground(null);
            }
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it reflects any moves since
                    // binding; it can be NO_POSITION while the item is being removed.
                    listener.onItemClick(scanBean, ViewHolder.this.getAdapterPosition());
                }
            });
        }
    }

    public interface OnItemClickedListener {
        void onItemClick(ScanBean scanBean, int position);
    }

    public ScanPdfRecyclerAdapter(List<ScanBean> mScanPreviewList, OnItemClickedListener listener) {
        this.mScanPreviewList = mScanPreviewList;
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return this.mScanPreviewList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bindData(this.mScanPreviewList.get(position), this.itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself, while passing
        // parent still lets the layout parameters from the item layout apply.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_pdf_item, parent, false));
    }
}
