/*
 * Adapts HnPrintShareService.collectOnlinePrinter to an untyped BiConsumer. Each printer-id and
 * state-record pair it receives is passed on, together with the service and the shared records
 * list.
 */
package com.hihonor.print.service.share;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public final class StateRecordConsumer implements BiConsumer
{
    public final HnPrintShareService service;

    public final List records;

    public StateRecordConsumer(HnPrintShareService service, ArrayList records)
    {
        this.service = service;
        this.records = records;
    }

    @Override
    public final void accept(Object key, Object value)
    {
        // The unchecked casts throw ClassCastException if a key is not a String or a value is not
        // a PrinterDeviceStateRecord.
        String printerId = (String) key;
        HnPrintShareService.PrinterDeviceStateRecord record = (HnPrintShareService.PrinterDeviceStateRecord) value;
        HnPrintShareService.collectOnlinePrinter(this.service, this.records, printerId, record);
    }
}
