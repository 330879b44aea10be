/*
 * Forwards a click on a printer row's action control to a static adapter handler, using the
 * adapter, holder, printer and action type fixed at construction.
 */
package com.hihonor.print.ui.printer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterInfo;

public final class PrinterActionClickListener
        implements View.OnClickListener {
    public final int actionType;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    public final HnPrinterInfo printerInfo;

    public PrinterActionClickListener(RecyclerView.Adapter adapter,
            RecyclerView.ViewHolder holder, HnPrinterInfo printerInfo,
            int actionType) {
        this.actionType = actionType;
        this.adapter = adapter;
        this.holder = holder;
        this.printerInfo = printerInfo;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 goes to LocalPrinterRecyclerAdapter. Every other value, including the 1 that
        // SubHeaderPrinterListAdapter passes, goes to verifyBleDevice. The casts throw
        // ClassCastException if the stored adapter and holder belong to the other branch.
        switch (this.actionType) {
            case 0:
                LocalPrinterRecyclerAdapter.onConnectPrinterClick(
                        (LocalPrinterRecyclerAdapter) this.adapter,
                        (LocalPrinterRecyclerAdapter.ItemHolder) this.holder,
                        this.printerInfo, view);
                return;
            default:
                SubHeaderPrinterListAdapter.verifyBleDevice(
                        (SubHeaderPrinterListAdapter) this.adapter,
                        (SubHeaderPrinterListAdapter.PrinterItemHolder) this.holder,
                        this.printerInfo, view);
                return;
        }
    }
}
