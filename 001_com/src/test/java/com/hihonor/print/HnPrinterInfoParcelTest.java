package com.hihonor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.print.PrintAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Printers cross the print engine's binder as parcels: their capabilities must arrive whole,
 * standard media sizes as the framework's own sizes and custom sizes with their dimensions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HnPrinterInfoParcelTest {
    @Test
    public void printerWithCapabilitiesSurvivesParcel() {
        PrinterId id = new PrinterId("node-1");
        PrintAttributes.MediaSize custom = new PrintAttributes.MediaSize("CARD", "Card", 2130, 3390);
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("300", "300 dpi", 300, 300);
        HnPrinterCapabilitiesInfo capabilities = new HnPrinterCapabilitiesInfo.Builder(id)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addMediaSize(custom, false)
                .addResolution(resolution, true)
                .setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE)
                .addHnPrintQuality(new HnPrintQuality("normal", HnPrintQuality.PRINT_QUALITY_NORMAL))
                .build();
        HnPrinterInfo info = new HnPrinterInfo.Builder(id, "Printer", null, "192.0.2.1")
                .setPrinterType(1).setIp("192.0.2.1").setSupportScan(true).setProductId("T002")
                .setCapabilities(capabilities).build();

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HnPrinterInfo copy = HnPrinterInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(info, copy);
        assertTrue(copy.getSupportScan());
        assertEquals("T002", copy.getProductId());
        HnPrinterCapabilitiesInfo copied = copy.getCapabilities();
        assertEquals(PrintAttributes.MediaSize.ISO_A4, copied.getMediaSizes().get(0));
        PrintAttributes.MediaSize copiedCustom = copied.getMediaSizes().get(1);
        assertEquals("CARD", copiedCustom.getId());
        assertEquals(3390, copiedCustom.getHeightMils());
        HnPrintAttributes defaults = copied.getDefaults();
        assertEquals(PrintAttributes.MediaSize.ISO_A4, defaults.getMediaSize());
        assertEquals(resolution, defaults.getResolution());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, defaults.getColorMode());
        assertEquals(HnPrintQuality.PRINT_QUALITY_NORMAL, defaults.getPrintQuality());
    }
}
