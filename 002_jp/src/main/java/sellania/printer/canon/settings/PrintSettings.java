/*
 * Holds one set of print job options as public mutable fields, each marked with RuntimeFieldFlag.
 * Most fields start at -1 or 0xffff (65535). PrintSettingsResolver.fillSettings overwrites them
 * from the printer configuration, and it writes 0xffff into a field when a check fails or does not
 * apply. The copy constructor duplicates every field; all of them are primitives, so the copy
 * shares no state with its source.
 */
package sellania.printer.canon.settings;

import sellania.printer.canon.annotation.RuntimeFieldFlag;

public final class PrintSettings {
    @RuntimeFieldFlag
    public int copies = 1;
    
    @RuntimeFieldFlag public int paperSizeId       = -1;      // Paper Size ID
    /**
     * Both longs start with all 32 low bits set. Held in a long, 0xFFFFFFFFL stays positive at
     * 4294967295, where the int literal 0xFFFFFFFF would be -1.
     */
    @RuntimeFieldFlag public long extraFlags       = 0xFFFFFFFFL;
    @RuntimeFieldFlag public long extraMask        = 0xFFFFFFFFL;
    @RuntimeFieldFlag public int mediaType         = -1;      // Media Type
    @RuntimeFieldFlag public int borderlessPrint   = -1;      // Borderless Setting  
    @RuntimeFieldFlag public int colorMode         = -1;      // Color Mode
    @RuntimeFieldFlag public int duplexPrint       = -1;      // Duplex Setting
    @RuntimeFieldFlag public int quality           = -1;      // Print Quality
    @RuntimeFieldFlag public int inputBin          = -1;      // Input Bin
    @RuntimeFieldFlag public int paperGap          = -1;      // Paper Gap
    @RuntimeFieldFlag public int loadMediaType     = -1;      // Load Media Type
    @RuntimeFieldFlag public int multiTrayType     = -1;      // Multi-purpose Tray Type
    @RuntimeFieldFlag public int multiTrayPos      = -1;      // Multi-purpose Tray Position
    /**
     * 65535 is 0xffff, the same value fillSettings writes into these four fields before it decides
     * them.
     */
    @RuntimeFieldFlag public int imageCorrection   = 65535;   // Image Correction
    @RuntimeFieldFlag public int sharpness         = 65535;   // Sharpness
    @RuntimeFieldFlag public int fitToPaper        = 65535;   // FitToPaper
    @RuntimeFieldFlag public int borderMode        = 65535;   // Border mode
    
    /**
     * fillSettings assigns none of these three fields, so they keep their defaults or whatever a
     * caller sets.
     */
    @RuntimeFieldFlag public int sizeOption  = 0xffff;
    @RuntimeFieldFlag public int flagsOption = 0;
    @RuntimeFieldFlag public int colorOption = 0xffff;
    
    public PrintSettings() {
    }
    
    /**
     * A null source is rejected with IllegalArgumentException instead of failing later with a
     * NullPointerException.
     */
    public PrintSettings(PrintSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException(
                    "settings cannot be null");
        }
        
        this.copies          = settings.copies;
        this.paperSizeId     = settings.paperSizeId;
        this.extraMask       = settings.extraMask;
        this.extraFlags      = settings.extraFlags;
        this.mediaType       = settings.mediaType;
        this.borderlessPrint = settings.borderlessPrint;
        this.colorMode       = settings.colorMode;
        this.duplexPrint     = settings.duplexPrint;
        this.quality         = settings.quality;
        this.inputBin        = settings.inputBin;
        this.paperGap        = settings.paperGap;
        this.loadMediaType   = settings.loadMediaType;
        this.multiTrayType   = settings.multiTrayType;
        this.multiTrayPos    = settings.multiTrayPos;
        this.imageCorrection = settings.imageCorrection;
        this.sharpness       = settings.sharpness;
        this.fitToPaper      = settings.fitToPaper;
        this.borderMode      = settings.borderMode;
        this.sizeOption      = settings.sizeOption;
        this.flagsOption     = settings.flagsOption;
        this.colorOption     = settings.colorOption;
    }
}
