/*
 * Displays the saved printers as a RecyclerView list. Each row shows the printer's name, a status
 * summary and a connected/unconnected icon. In SHOW_MODE_NORMAL, a radio button marks the default
 * printer, and a trailing add row is counted after the printers. In SHOW_MODE_SELECT, check boxes
 * collect printers into mSelectedDatas, and the running count is reported through
 * OnPrinterSelectedCallback. setDatas replaces the rows and refreshes them. setShowMode and
 * setDefaultPrinterId only store their values, so the rows change only after the adapter is next
 * notified or rebound.
 */
package com.hihonor.print.ui.printer;

import android.content.Context;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.ICapabilitiesCallback;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.HonorPrinterInfo;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.LocalPrinterInfoView;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hnbubble.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DeleteModeExitListener;
import unnamed.ExceptionFormatter;

/**
 * RecyclerView adapter for displaying local printer info.
 */
public class LocalPrinterRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: the trailing add-printer row uses ITEM_VIEW_TYPE_ADD and every printer row uses
     * ITEM_VIEW_TYPE_NORMAL.
     */
    private static final int ITEM_VIEW_TYPE_ADD = 1;

    private static final int ITEM_VIEW_TYPE_NORMAL = 0;

    /**
     * In SHOW_MODE_NORMAL, rows show a radio button for the default printer and the add row is
     * appended. In SHOW_MODE_SELECT, rows show check boxes and there is no add row.
     */
    private static final int SHOW_MODE_NORMAL = 0;

    private static final int SHOW_MODE_SELECT = 1;

    private static final String TAG = "LocalPrinterRecyclerAdapter";

    /**
     * View handed in by setAddLocalPrinterItem; the adapter only stores it and returns it from
     * getAddLocalPrinterItem.
     */
    private View mAddLocalPrinterItem;

    private final LayoutInflater inflater;

    private Context mContext;

    /**
     * Backing rows in display order; an adapter position below mDatas.size() indexes this list
     * directly.
     */
    private final ArrayList<HonorPrinterInfo> mDatas = new ArrayList<>();

    /**
     * Row whose printer id equals this gets its radio button checked; while it is null, no row is
     * checked.
     */
    private PrinterId mDefaultPrinterId;

    private View.OnLongClickListener mLongClickListener;

    private OnAddMorePrinterButtonClickListener mOnAddMorePrinterButtonClickCallback;

    private OnPrinterSelectedCallback mPrinterSelectedCallback;

    /**
     * Printers ticked in select mode; kept across rebinds until clearSelectedDatas is called.
     */
    private final ArrayList<HonorPrinterInfo> mSelectedDatas = new ArrayList<>();

    private int mShowMode = SHOW_MODE_NORMAL;

    /**
     * While true, a printer that is not connected shows the connecting text instead of its status;
     * it is set by each setDatas call.
     */
    private boolean mConnecting = true;

    LocalPrinterRecyclerAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    // Handles a click on the add-printer item.
    public static void onAddPrinterClick(LocalPrinterRecyclerAdapter localPrinterRecyclerAdapter, View view) {
        // Static so a listener object can route the add-row click here; with no callback
        // registered, the click is ignored.
        OnAddMorePrinterButtonClickListener onAddMorePrinterButtonClickListener = localPrinterRecyclerAdapter.mOnAddMorePrinterButtonClickCallback;
        if (onAddMorePrinterButtonClickListener != null) {
            onAddMorePrinterButtonClickListener.onAddMorePrinterButtonClicked();
        }
    }

    // Handles a click on a printer's connect button: shows the reconnecting state and verifies the device.
    public static void onConnectPrinterClick(LocalPrinterRecyclerAdapter localPrinterRecyclerAdapter, ItemHolder itemHolder, HnPrinterInfo hnPrinterInfo, View view) {
        // The summary and hidden button are set before the verification request, and neither
        // callback below touches the row, so the connecting text stays until the row is bound
        // again.
        itemHolder.mLocalPrinterInfoView.setSummary(localPrinterRecyclerAdapter.mContext.getString(R.string.printer_connecting));
        itemHolder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.GONE);
        ((HonorPrintApplication) localPrinterRecyclerAdapter.mContext.getApplicationContext())
            .getHnPrintManager()
            .bleVerifyDevice(hnPrinterInfo.getId(), new ICapabilitiesCallback.Stub() {
                @Override
                public void onCapabilitieFail(String failReason) throws RemoteException {
                    HnLog.e(LocalPrinterRecyclerAdapter.TAG, "update local printer info verify failed=" + failReason);
                }

                @Override
                public void onCapabilitieSuc(HnPrinterInfo hnPrinterInfo) throws RemoteException {
                    HnLog.i(LocalPrinterRecyclerAdapter.TAG, "update local printer info verify pass.");
                }
            });
    }

    /**
     * Builds the row summary: the connection or printer status, followed by the ink status when
     * there is one, with the ink part coloured red.
     */
    private CharSequence getPrinterState(HonorPrinterInfo honorPrinterInfo, HnPrinterInfo hnPrinterInfo) {
        String statusText;
        HnPrinterStatus hnPrinterStatus = honorPrinterInfo.getHnPrinterStatus();
        // Example: with mConnecting true and a printer that is not connected, the summary starts
        // with the connecting text, whatever the printer status says.
        if (this.mConnecting && !Util.isPrinterConnected(hnPrinterStatus)) {
            statusText = this.mContext.getString(R.string.printer_connecting);
        } else {
            statusText = Util.getPrinterStatus(this.mContext, hnPrinterStatus);
        }
        String pinterInkStatus = Util.getPinterInkStatus(this.mContext, hnPrinterStatus);
        if (TextUtils.isEmpty(pinterInkStatus)) {
            // No ink status means a plain String is returned, which lets
            // updateLocalPrinterInfoView compare it directly with the not-found text.
            return statusText;
        }
        String stateText = ExceptionFormatter.concat(statusText, " | ", pinterInkStatus);
        SpannableString spannableString = new SpannableString(stateText);
        // The span covers the first occurrence of the ink text. For a combined text of "Idle |
        // Low" and ink text "Low", it spans indexes 7 to 10.
        int inkStart = stateText.indexOf(pinterInkStatus);
        // Text inserted at either edge of the ink
        // status is not coloured.
        spannableString.setSpan(new ForegroundColorSpan(this.mContext.getColor(R.color.magic_functional_red)), inkStart,
            inkStart + pinterInkStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void setClickHandler(ItemHolder itemHolder) {
        // Forwards the long press to the registered listener, then toggles the row's check box;
        // returning true consumes the long press.
        itemHolder.mLocalPrinterInfoView.setOnLongClickListener(view -> {
            View.OnLongClickListener onLongClickListener = LocalPrinterRecyclerAdapter.this.mLongClickListener;
            if (onLongClickListener != null) {
                onLongClickListener.onLongClick(view);
            }
            itemHolder.mLocalPrinterInfoView.reverseCheckBoxState();
            return true;
        });
        itemHolder.mLocalPrinterInfoView.setOnClickListener(view -> {
            // A tap in normal mode checks the radio button; in select mode, it toggles the check
            // box.
            if (LocalPrinterRecyclerAdapter.this.mShowMode == SHOW_MODE_NORMAL) {
                itemHolder.mLocalPrinterInfoView.setRadioButtonChecked(true);
            } else {
                itemHolder.mLocalPrinterInfoView.reverseCheckBoxState();
            }
        });
    }

    /**
     * Binds one printer row. Every listener is replaced on each bind, because RecyclerView reuses
     * ItemHolders across positions.
     */
    private void updateLocalPrinterInfoView(final HonorPrinterInfo honorPrinterInfo, final ItemHolder itemHolder, final int position) {
        if (honorPrinterInfo != null) {
            HnPrinterInfo hnPrinterInfo = honorPrinterInfo.getPrinterInfo();
            itemHolder.mLocalPrinterInfoView.setTitle(hnPrinterInfo.getName());
            CharSequence printerState = getPrinterState(honorPrinterInfo, hnPrinterInfo);
            itemHolder.mLocalPrinterInfoView.setSummary(printerState);
            itemHolder.mLocalPrinterInfoView.setPrinterAddButtonVisibility(View.GONE);
            // Radio buttons appear only in normal mode and check boxes only in
            // select mode.
            itemHolder.mLocalPrinterInfoView.setRadioButtonVisibility(this.mShowMode == SHOW_MODE_NORMAL ? View.VISIBLE : View.GONE);
            itemHolder.mLocalPrinterInfoView.setCheckBoxVisibility(this.mShowMode == SHOW_MODE_SELECT ? View.VISIBLE : View.GONE);
            // The listener is removed before the checked state is set, so restoring the state of a
            // reused view does not report a default-printer change.
            itemHolder.mLocalPrinterInfoView.setOnRadioButtonCheckedChangeListener(null);
            itemHolder.mLocalPrinterInfoView.setRadioButtonChecked(this.mDatas.get(position).getPrinterId().equals(this.mDefaultPrinterId));
            itemHolder.mLocalPrinterInfoView.setOnRadioButtonCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    // The lambda captures position as it was at bind time and looks the printer up
                    // in mDatas when the state changes.
                    this.mPrinterSelectedCallback.onDefaultPrinterChanged(this.mDatas.get(position).getPrinterId());
                }
            });
            // The same detach-set-attach order as the radio button, so rebinding does not add or
            // remove entries in mSelectedDatas.
            itemHolder.mLocalPrinterInfoView.setOnCheckBoxCheckedChangedListener(null);
            // contains relies on HonorPrinterInfo equality, so the tick survives rebinds only if
            // the same element, or an equal one, is still in mDatas.
            itemHolder.mLocalPrinterInfoView.setCheckBoxChecked(this.mSelectedDatas.contains(this.mDatas.get(position)));
            itemHolder.mLocalPrinterInfoView.setOnCheckBoxCheckedChangedListener((compoundButton, isChecked) -> {
                HonorPrinterInfo info = this.mDatas.get(position);
                if (isChecked) {
                    this.mSelectedDatas.add(info);
                } else {
                    this.mSelectedDatas.remove(info);
                }
                // Reports the total number of selected printers after every toggle, not just the
                // change.
                this.mPrinterSelectedCallback.onDeletePrinterSelected(this.mSelectedDatas.size());
            });
            itemHolder.mLocalPrinterInfoView.setPrinterIconState(Util.isPrinterConnected(honorPrinterInfo.getHnPrinterStatus()));
            // The connect button appears only when all four conditions hold: printer type 5, a
            // summary equal to the not-found text, the row is the default printer, and normal
            // mode. A summary with an appended ink status never matches.
            if (hnPrinterInfo.getPrinterType() == 5 && TextUtils.equals(printerState, this.mContext.getString(R.string.printer_not_found)) && this.mDatas.get(position).getPrinterId().equals(this.mDefaultPrinterId) && this.mShowMode == SHOW_MODE_NORMAL) {
                itemHolder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.VISIBLE);
                itemHolder.mLocalPrinterInfoView.setOnPrinterConnectBtnClickListener(new PrinterActionClickListener(this, itemHolder, hnPrinterInfo, 0));
            } else {
                // The listener is cleared as well, so a reused view cannot keep a previous
                // printer's connect action.
                itemHolder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.GONE);
                itemHolder.mLocalPrinterInfoView.setOnPrinterConnectBtnClickListener(null);
            }
        }
        // Click handlers are attached even when honorPrinterInfo is null.
        setClickHandler(itemHolder);
    }

    public void clearSelectedDatas() {
        if (this.mSelectedDatas != null) {
            this.mSelectedDatas.clear();
        }
    }

    public View getAddLocalPrinterItem() {
        return this.mAddLocalPrinterItem;
    }

    public ArrayList<HonorPrinterInfo> getDatas() {
        return this.mDatas;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Normal mode counts one extra item for the add row. Example: 3 printers give 4 items in
        // normal mode and 3 in select mode.
        return this.mShowMode == SHOW_MODE_NORMAL ? this.mDatas.size() + 1 : this.mDatas.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Only the position equal to mDatas.size() in normal mode is the add row. With 3 printers,
        // position 3 is ITEM_VIEW_TYPE_ADD and positions 0 to 2 are normal.
        return (this.mDatas.size() != position || this.mShowMode != SHOW_MODE_NORMAL) ? ITEM_VIEW_TYPE_NORMAL : ITEM_VIEW_TYPE_ADD;
    }

    public int getPosition(Object obj) {
        return this.mDatas.indexOf(obj);
    }

    public ArrayList<HonorPrinterInfo> getSelectedDatas() {
        return this.mSelectedDatas;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof AddPrinterItemHolder) {
            ((AddPrinterItemHolder) viewHolder).itemView.setOnClickListener(new DeleteModeExitListener(1, this));
        } else if (viewHolder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) viewHolder;
            // Reached only for printer rows, whose positions are all below mDatas.size().
            updateLocalPrinterInfoView(this.mDatas.get(position), itemHolder, position);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The add row is inflated from a layout, while printer rows are built directly as
        // LocalPrinterInfoView instances.
        if (viewType == ITEM_VIEW_TYPE_ADD) {
            return new AddPrinterItemHolder(this.inflater.inflate(R.layout.local_printer_add_item, viewGroup, false));
        }
        return new ItemHolder(new LocalPrinterInfoView(viewGroup.getContext()));
    }

    public void setAddLocalPrinterItem(View view) {
        this.mAddLocalPrinterItem = view;
        // Signals an insertion at the last position, which in normal mode is the add row.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to list are not seen here.
     * list must not be null. connecting decides whether unconnected printers show the connecting text.
     */
    public void setDatas(List<HonorPrinterInfo> list, boolean connecting) {
        this.mDatas.clear();
        this.mDatas.addAll(list);
        this.mConnecting = connecting;
        // Rebinds every row, so new status texts and the new mConnecting value show at once.
        notifyDataSetChanged();
    }

    public void setDefaultPrinterId(PrinterId printerId) {
        this.mDefaultPrinterId = printerId;
    }

    public void setLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.mLongClickListener = onLongClickListener;
    }

    public void setOnAddMorePrinterButtonClickCallback(OnAddMorePrinterButtonClickListener onAddMorePrinterButtonClickListener) {
        this.mOnAddMorePrinterButtonClickCallback = onAddMorePrinterButtonClickListener;
    }

    public void setPrinterSelectedCallback(OnPrinterSelectedCallback onPrinterSelectedCallback) {
        this.mPrinterSelectedCallback = onPrinterSelectedCallback;
    }

    public void setShowMode(int showMode) {
        this.mShowMode = showMode;
    }

    /**
     * Holder for the add row; its click listener is attached in onBindViewHolder.
     */
    class AddPrinterItemHolder extends RecyclerView.ViewHolder {
        private AddPrinterItemHolder(@NonNull View view) {
            super(view);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final LocalPrinterInfoView mLocalPrinterInfoView;

        private ItemHolder(View view) {
            super(view);
            // The cast holds because onCreateViewHolder always passes a LocalPrinterInfoView as
            // the item view.
            this.mLocalPrinterInfoView = (LocalPrinterInfoView) view;
        }
    }

    public interface OnAddMorePrinterButtonClickListener {
        void onAddMorePrinterButtonClicked();
    }

    public interface OnPrinterSelectedCallback {
        /**
         * Receives the id of the printer whose radio button became checked.
         */
        void onDefaultPrinterChanged(PrinterId printerId);

        /**
         * Receives the count of printers currently ticked for deletion.
         */
        void onDeletePrinterSelected(int selectedCount);
    }
}
