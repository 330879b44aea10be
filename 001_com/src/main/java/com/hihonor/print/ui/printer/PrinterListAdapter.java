/*
 * Fills a ListView with printers offered for adding. setPrinterList keeps only the printer types
 * allowed by the add type chosen at construction. getView reuses or inflates a row and fills in
 * the name, a status text, an icon and an action button. Tapping the button passes the printer and
 * its position to ClickCallback. setConnecting marks one position as connecting, which changes
 * that row's type-5 text and button, and it takes effect at the next getView because it does not
 * notify the list.
 */
package com.hihonor.print.ui.printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.uikit.hniconpublicnotification.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;

public class PrinterListAdapter extends BaseAdapter {
    public static final int ADD_PRINTER_TYPE_HOTSPOT = 2;

    public static final int ADD_PRINTER_TYPE_USB = 1;

    public static final int ADD_PRINTER_TYPE_WIFI_AND_DISTRIBUTE = 0;

    private ClickCallback mClickCallback;

    private Context mContext;

    /**
     * A value of -1 matches no row, so no row shows the connecting state until setConnecting is
     * called.
     */
    private int mConnectingPostion = -1;

    private boolean mIsConnecting = false;

    private final LayoutInflater mInflater;

    private int mAddPrinterType;

    private List<HnPrinterInfo> mPrinterList;

    /**
     * addPrinterType selects which printer types setPrinterList keeps (see the ADD_PRINTER_TYPE_* constants).
     */
    PrinterListAdapter(Context context, ClickCallback clickCallback, int addPrinterType) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mAddPrinterType = addPrinterType;
        this.mClickCallback = clickCallback;
        this.mPrinterList = new ArrayList<>();
    }

    /**
     * Chooses the status text and icon by printer type. Types 0, 2 and 4 show network_config with
     * the wlan icon, type 5 shows a not-found or connecting state with the bluetooth icon, and any
     * other type shows network_not_config with the wlan_no icon.
     */
    private void dealDescription(HwTextView hwTextView, HwImageView hwImageView, HnPrinterInfo hnPrinterInfo, HwButton hwButton, int position) {
        if (hwTextView != null && hwImageView != null) {
            if (hnPrinterInfo == null) {
                hwTextView.setVisibility(View.GONE);
                hwImageView.setVisibility(View.GONE);
                return;
            }
            int printerType = hnPrinterInfo.getPrinterType();
            if (printerType == 0 || printerType == 2 || printerType == 4) {
                hwTextView.setVisibility(View.VISIBLE);
                hwTextView.setText(R.string.network_config);
                hwImageView.setVisibility(View.VISIBLE);
                hwImageView.setImageResource(R.drawable.icsvg_public_wlan);
            } else if (printerType != 5) {
                hwTextView.setVisibility(View.VISIBLE);
                hwTextView.setText(R.string.network_not_config);
                hwImageView.setVisibility(View.VISIBLE);
                hwImageView.setImageResource(R.drawable.icsvg_public_wlan_no);
            } else {
                hwTextView.setVisibility(View.VISIBLE);
                // Example: after setConnecting(true, 2), a type-5 printer at position 2 shows
                // printer_connecting with its button hidden, while type-5 printers at other
                // positions show printer_not_found with the button visible.
                if (!this.mIsConnecting || position != this.mConnectingPostion) {
                    hwTextView.setText(R.string.printer_not_found);
                    hwButton.setVisibility(View.VISIBLE);
                } else {
                    hwTextView.setText(R.string.printer_connecting);
                    hwButton.setVisibility(View.GONE);
                }
                hwImageView.setVisibility(View.VISIBLE);
                hwImageView.setImageResource(R.drawable.icsvg_public_bluetooth);
            }
        }
    }

    /**
     * Only the type-5 branch of dealDescription changes the button's visibility, and type 4 hides
     * it here; other types leave it as the reused view had it.
     */
    private void getPrinterListViewClickedView(View view, final int position) {
        final HnPrinterInfo hnPrinterInfo = this.mPrinterList.get(position);
        if (hnPrinterInfo != null) {
            ((HwTextView) view.findViewById(R.id.printer_list_name)).setText(hnPrinterInfo.getName());
            HwTextView hwTextView = (HwTextView) view.findViewById(R.id.printer_list_status);
            HwImageView hwImageView = (HwImageView) view.findViewById(R.id.printer_list_icon);
            HwButton hwButton = (HwButton) view.findViewById(R.id.printer_list_button);
            dealDescription(hwTextView, hwImageView, hnPrinterInfo, hwButton, position);
            if (hnPrinterInfo.getPrinterType() == 4) {
                hwButton.setVisibility(View.GONE);
            } else {
                // The listener captures the printer and position at bind time; the callback is
                // checked for null on each click.
                hwButton.setOnClickListener(buttonView -> {
                    if (PrinterListAdapter.this.mClickCallback != null) {
                        PrinterListAdapter.this.mClickCallback.onPrinterClick(hnPrinterInfo, position);
                    }
                });
            }
        }
    }

    public void clearPrinterDevices() {
        this.mPrinterList.clear();
        notifyDataSetChanged();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        List<HnPrinterInfo> list = this.mPrinterList;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    @Nullable
    public Object getItem(int position) {
        List<HnPrinterInfo> list = this.mPrinterList;
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // Row ids are simply positions, so they change when the list is replaced.
        return (long) position;
    }

    public List<HnPrinterInfo> getPrinterInfoList() {
        return this.mPrinterList;
    }

    @Override // android.widget.Adapter, android.widget.BaseAdapter
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated without a parent, so the row is created before the ListView attaches it.
            view = this.mInflater.inflate(R.layout.printer_list_item, (ViewGroup) null);
        }
        List<HnPrinterInfo> list = this.mPrinterList;
        // A null entry returns the view unchanged, which may still show a previous row's content.
        if (list != null && list.get(position) != null) {
            getPrinterListViewClickedView(view, position);
        }
        return view;
    }

    public void setConnecting(boolean isConnecting, int position) {
        this.mIsConnecting = isConnecting;
        this.mConnectingPostion = position;
    }

    /**
     * Replaces the rows with the filtered contents of list, which must not be null. For
     * ADD_PRINTER_TYPE_WIFI_AND_DISTRIBUTE, types 0, 2, 3, 4 and 5 are kept in their original
     * order.
     */
    public void setPrinterList(List<HnPrinterInfo> list) {
        this.mPrinterList.clear();
        for (HnPrinterInfo hnPrinterInfo : list) {
            int printerType = hnPrinterInfo.getPrinterType();
            if (this.mAddPrinterType == ADD_PRINTER_TYPE_WIFI_AND_DISTRIBUTE) {
                if (printerType == 0 || printerType == 2 || printerType == 3 || printerType == 4 || printerType == 5) {
                    this.mPrinterList.add(hnPrinterInfo);
                }
            }
        }
        notifyDataSetChanged();
    }

    public interface ClickCallback {
        void onPrinterClick(HnPrinterInfo hnPrinterInfo, int position);
    }
}
