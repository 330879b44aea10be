/*
 * Derives two PrintSettings from the inherited parsed print capability and print configuration:
 * the public printSettings and a private pdrSettings. unsupported() runs fillSettings(true) and,
 * when that returns 0, fillSettings(false). Each pass copies the configured values, then checks
 * borderless, color and duplex settings against the capability tables through hasCapability,
 * findColorMode, findDuplexMode and findBorderMode. These helpers throw undeclared checked
 * exceptions through Lombok's @SneakyThrows when a lookup fails; fillSettings catches them and
 * resets the checked fields to 0xffff. PrintSettingsFactory.createSession sets the parsed objects
 * before it returns a session.
 */
package sellania.printer.canon.settings;

import java.util.ArrayList;

import lombok.SneakyThrows;
import sellania.printer.canon.annotation.RuntimeFieldFlag;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;

/**
 * Resolves print settings from the parsed capability and configuration
 * print objects.
 */
public final class PrintSettingsResolver extends PrinterCapabilities {
    /**
     * The object itself is never replaced; fillSettings(true) overwrites its fields on each call.
     */
    @RuntimeFieldFlag public final PrintSettings printSettings = 
        new PrintSettings();
    /**
     * Filled by fillSettings(false), which forces the paper size and media type before it checks
     * the rest.
     */
    @RuntimeFieldFlag private PrintSettings pdrSettings = 
        new PrintSettings();
    
    /**
     * Boxes the given values into a list; null for a null or empty array.
     */
    public static ArrayList toList(int[] array) {
        // A null array and an empty array both give null, so a caller cannot tell them apart. The
        // array {3, 5} gives a raw list [3, 5] of boxed Integers.
        if (array != null && array.length != 0) {
            ArrayList list = new ArrayList();
            for (int i : array) {
                list.add(i);
            }
            return list;
        }
        
        return null;
    }
    
    /**
     * Returns the index of the media info with the given paper type ID.
     */
    @SneakyThrows
    private int hasCapability(int typeId) {
        // Linear search for the first media entry whose papertypeID matches. With IDs [4, 1, 7],
        // typeId 1 gives 1, while typeId 9 runs i to 3 and throws. capabilityPrint and mediainfo
        // must be non-null, and each caller checks this before calling.
        int numMediaInfo = capabilityPrint.mediainfo.length;
        
        int i = 0;
        while (i < numMediaInfo
            && capabilityPrint.mediainfo[i].papertypeID != typeId) {
            i++;
        }
        
        if (i == numMediaInfo) {
            // The plain Exception escapes undeclared through @SneakyThrows and is caught by the
            // catch in fillSettings.
            throw new Exception();
        }
        
        return i;
    }
    
    /**
     * Called by fillSettings.
     */
    @SneakyThrows
    private int findBorderMode(int borderType) {
        if (capabilityPrint == null 
            || capabilityPrint.borderInfo == null) {
            throw new Exception();
        } 
        
        // When the first border entry has extension 0xffff, the result is 0xffff whatever
        // borderType is.
        if (capabilityPrint.borderInfo[0].extension == 0xffff) {
            return 0xffff;
        }
        
        // Only borderType 2 is searched. It returns 3 when any entry has extension 3, else the
        // first entry's extension, so extensions [1, 3] give 3 and [1, 4] give 1. Every other
        // borderType, including 1, gives 0xffff.
        switch (borderType) {
            case 2:
                int i = 0;
                while (i < capabilityPrint.borderInfo.length 
                    && capabilityPrint.borderInfo[i].extension != 3) {
                    i++;
                }
                
                return i == capabilityPrint.borderInfo.length ?
                    capabilityPrint.borderInfo[0].extension : 3;
        }
        
        return 0xffff;
    }
    
    @Override
    public final void unsupported() {
        // fillSettings returns -1 only when the configuration or capability tables are missing,
        // and 0 otherwise, even after it has caught a failed check. The pdr pass therefore runs
        // whenever the print pass got past that precondition.
        if (0 == fillSettings(true)) {
            fillSettings(false);
        }
    }
    
    public final void updateJpegMode() {
        // jpegpage takes priority: both flags true give status 3, only jpeg gives 2, and neither
        // leaves status unchanged.
        if (capabilityPrint != null) {
            if (capabilityPrint.jpegpage) {
                status = 3;
            } else if (capabilityPrint.jpeg) {
                status = 2;
            }
        }
    }
    
    /**
     * Called by fillSettings.
     */
    @SneakyThrows
    private int findDuplexMode(int paperSizeId, int mediaTypeId, int duplexMode) {
        // A negative ID or a duplexMode of 0xffff throws, as does a paper size missing from
        // sizeinfo or a media type missing from mediainfo.
        if (capabilityPrint == null
            || capabilityPrint.sizeinfo == null
            || capabilityPrint.mediainfo == null 
            || paperSizeId < 0
            || mediaTypeId < 0
            || duplexMode == 0xffff) {
            throw new Exception();
        } else {
            int numSizeInfo = capabilityPrint.sizeinfo.length;
            
            int i = 0;
            while (i < numSizeInfo
                && capabilityPrint.sizeinfo[i].papersizeID != paperSizeId) {
                i++;
            }

            if (i == numSizeInfo) {
                throw new Exception();
            } else {
                int hasCapability = hasCapability(mediaTypeId);
                int[] availableDuplexSettings = 
                    capabilityPrint.mediainfo[hasCapability].duplexID;
                
                // An empty duplex list, or one whose first entry is 0xffff, gives 0xffff.
                if (availableDuplexSettings == null 
                    || availableDuplexSettings.length == 0) {
                    return 0xffff;
                }
                if (availableDuplexSettings[0] == 0xffff) {
                    return 0xffff;
                }
                
                int numAvailableDuplexSettings = 
                    capabilityPrint.mediainfo[hasCapability].duplexID.length;
                
                // A requested mode missing from the media's list falls back to 1; with duplexID
                // [1, 2], asking for 5 gives 1.
                int j = 0;
                while (true) {
                    if (j >= numAvailableDuplexSettings) {
                        return 1;
                    } else {
                        if (capabilityPrint.mediainfo[hasCapability].duplexID[j]
                            == duplexMode) {
                            break;
                        }
                    }
                    
                    j++;
                }

                // A listed mode is kept only if the paper size has a non-zero duplex print length
                // and width. Asking for 2 with duplexID [1, 2] and such a size gives 2.
                if (capabilityPrint.sizeinfo[i].duplexprintLength == 0
                    || capabilityPrint.sizeinfo[i].duplexprintWidth == 0) {
                    return 1; // the paper size has no duplex print area
                } else {
                    return duplexMode;
                }
            }
        }
    }
    
    @SneakyThrows
    private int findColorMode(int mediaTypeId, int colorMode) {
        // The media type must be non-negative and present in mediainfo, or the lookup throws.
        if (capabilityPrint == null 
            || capabilityPrint.mediainfo == null
            || mediaTypeId < 0) {
            throw new Exception();
        } else {
            int hasCapability = hasCapability(mediaTypeId);
            int[] availableColorModes = 
                capabilityPrint.mediainfo[hasCapability].colormodeID;
            
            // A media entry with no color modes listed gives 0xffff.
            if (availableColorModes == null
                || availableColorModes.length == 0) {
                return 0xffff;
            }
            
            // The requested mode is kept if listed, else the first listed mode is used. With
            // colormodeID [2, 1], asking for 1 gives 1 and asking for 3 gives 2.
            int i = 0;
            while (i < capabilityPrint.mediainfo[hasCapability].colormodeID
                .length) {
                if (capabilityPrint.mediainfo[hasCapability].colormodeID[i++]
                    == colorMode) {
                    return colorMode;
                }
            }
            
            return capabilityPrint.mediainfo[hasCapability].colormodeID[0];
        }
    }
    
    private int fillSettings(boolean isPrint) {
        // When the configuration is missing or the size or media tables are empty, nothing is
        // written and -1 is returned.
        if (configurationPrint == null
            || capabilityPrint == null
            || capabilityPrint.sizeinfo == null 
            || capabilityPrint.mediainfo == null
            || capabilityPrint.sizeinfo.length == 0 
            || capabilityPrint.mediainfo.length == 0) {
            return -1;
        }
        
        PrintSettings resultSettings;
        
        if (isPrint) {
            resultSettings = printSettings;
        } else {
            resultSettings = pdrSettings;
        }
        
        // copies is set to 1 on each pass; the next fields are copied straight from the printer
        // configuration.
        resultSettings.copies         = 1;
        resultSettings.paperSizeId    = configurationPrint.papersize;
        resultSettings.mediaType      = configurationPrint.mediatype;
        resultSettings.borderlessPrint = configurationPrint.borderlessprint;
        resultSettings.colorMode      = configurationPrint.colormode;
        resultSettings.duplexPrint    = configurationPrint.duplexprint;
        resultSettings.quality        = configurationPrint.quality;
        resultSettings.inputBin       = configurationPrint.inputbin;
        resultSettings.paperGap       = configurationPrint.papergap;
        resultSettings.loadMediaType  = configurationPrint.loadmediatype;
        resultSettings.multiTrayType  = configurationPrint.multitraytype;
        resultSettings.multiTrayPos   = configurationPrint.multitraypos;
        
        // re-init these...
        resultSettings.imageCorrection = 0xffff;
        resultSettings.sharpness      = 0xffff;
        resultSettings.fitToPaper     = 0xffff;
        resultSettings.borderMode     = 0xffff;
        resultSettings.extraFlags     = 0xffffffffL;
        resultSettings.extraMask      = 0xffffffffL;
        
        // The pdr pass replaces the configured paper size and media type. capabilityDevice is
        // dereferenced directly here, so it must be non-null before this pass.
        if (isPrint == false) {
            String pdrId;
            
            // Prefer the device's PDR ID, else look it up in the name
            if (capabilityDevice.pdrID != null
                && "".equals(capabilityDevice.pdrID) == false) {
                pdrId = capabilityDevice.pdrID;
            } else if (name != null) {
                // When the device gives no PDR ID, the value is looked up as the PDR parameter in
                // name.
                pdrId = PrinterSession.findParameterValue(name, "PDR");
            } else {
                pdrId = null;
            }
            
            int paperSizeTypeId;
            
            // The PDR IDs "3", "9" and "B" select paper size 1; any other value, or none, selects
            // 4.
            if (pdrId != null 
                && (pdrId.equals("3") || pdrId.equals("9") || pdrId.equals("B"))) {
                paperSizeTypeId = 1;
            } else {
                paperSizeTypeId = 4;
            }
            
            resultSettings.paperSizeId = paperSizeTypeId;
            resultSettings.mediaType   = 1;
        }
        
        // If either ID is 0xffff, both are replaced by the first size entry and the first media
        // entry. For example, paperSizeId 0xffff with mediaType 5 becomes sizeinfo[0].papersizeID
        // with mediainfo[0].papertypeID.
        if (resultSettings.paperSizeId == 0xffff 
            || resultSettings.mediaType == 0xffff) {
            resultSettings.paperSizeId = capabilityPrint.sizeinfo[0].papersizeID;
            resultSettings.mediaType = capabilityPrint.mediainfo[0].papertypeID;
        }
        
        try {
            // Borderless is checked only when it is configured. The paper size and media type must
            // exist in the tables, so a negative ID, such as the -1 default, or an unknown one
            // throws into the catch below.
            if (resultSettings.borderlessPrint != 0xffff) {
                byte checkReturn = 0;
                
                int paperSizeId = resultSettings.paperSizeId;
                int mediaType   = resultSettings.mediaType;
                int checkType   = isPrint ? 2 : 1;
                int numSizeInfo;
                
                if (capabilityPrint == null 
                    || capabilityPrint.sizeinfo == null
                    || capabilityPrint.mediainfo == null
                    || paperSizeId < 0
                    || mediaType   < 0) {
                    throw new Exception();
                }
                        
                
                numSizeInfo = capabilityPrint.sizeinfo.length;
                int j = 0;
                
                // Loop until it is the same as a Paper Size ID
                while (j < numSizeInfo
                    && capabilityPrint.sizeinfo[j].papersizeID != paperSizeId) {
                    j++;
                }

                if (j == numSizeInfo) {
                    throw new Exception();
                }

                int hasCapabilityIndex = hasCapability(mediaType);

                // The print pass (checkType 2) prefers borderless (2) over bordered (1), and the
                // pdr pass prefers bordered. A mode needs a non-zero length and width for the size
                // plus the media's availability flag; when neither mode qualifies, the check
                // throws.
                if (checkType == 2)
                        {
                    if (capabilityPrint.sizeinfo[j].borderlessprintLength != 0
                        && capabilityPrint.sizeinfo[j].borderlessprintWidth != 0
                        && capabilityPrint
                            .mediainfo[hasCapabilityIndex].borderlessprintAvailable) {
                                checkReturn = 2;
                    } else if (capabilityPrint
                        .sizeinfo[j].borderprintLength != 0
                        && capabilityPrint.sizeinfo[j].borderprintWidth != 0
                        && capabilityPrint
                            .mediainfo[hasCapabilityIndex].borderprintAvailable) {
                        checkReturn = 1;
                    } else {
                        throw new Exception();
                    }
                        } else {
                    if (capabilityPrint.sizeinfo[j].borderprintLength != 0
                        && capabilityPrint.sizeinfo[j].borderprintWidth != 0
                        && capabilityPrint
                            .mediainfo[hasCapabilityIndex].borderprintAvailable) {
                                checkReturn = 1;
                    } else if (capabilityPrint
                        .sizeinfo[j].borderlessprintLength != 0
                        && capabilityPrint.sizeinfo[j].borderlessprintWidth != 0
                        && capabilityPrint
                            .mediainfo[hasCapabilityIndex].borderlessprintAvailable) { 
                        checkReturn = 2;
                    } else {
                        throw new Exception();
                    }
                }
                        
                // borderlessPrint now holds 1 or 2, which findBorderMode reads at the end.
                resultSettings.borderlessPrint = checkReturn;
            }
            
            // Color and duplex are checked against the paper size and media type as replaced
            // above, so those replacements must come first.
            if (resultSettings.colorMode != 0xffff) {
                resultSettings.colorMode =
                    findColorMode(resultSettings.mediaType,
                                  resultSettings.colorMode);
            }
            
            if (resultSettings.duplexPrint != 0xffff) {
                resultSettings.duplexPrint =
                    findDuplexMode(resultSettings.paperSizeId,
                                   resultSettings.mediaType, 
                                   resultSettings.duplexPrint);
            }
            
            // Only the print pass resolves image correction and sharpness. The pdr pass resolves
            // fitToPaper instead and leaves those two at 0xffff.
            if (isPrint) {
                if (capabilityPrint == null
                    || capabilityPrint.imageProcessPhoto == null) {
                    throw new Exception();
                }
                
                // Unless the first entry is 0xffff, 2 is chosen if listed, else the first entry;
                // [1, 2] gives 2 and [1, 3] gives 1.
                if (capabilityPrint.imageProcessPhoto.imagecorrection[0] != 0xffff
                    && isPrint) {
                    int i = 0;
                    while (i < capabilityPrint
                        .imageProcessPhoto.imagecorrection.length 
                        && capabilityPrint
                            .imageProcessPhoto.imagecorrection[i] != 2) {
                        i++;
                    }
                    
                    resultSettings.imageCorrection =
                        (i == capabilityPrint
                            .imageProcessPhoto.imagecorrection.length) ? 
                                capabilityPrint
                                    .imageProcessPhoto.imagecorrection[0] :
                                2;
                } else {
                    resultSettings.imageCorrection = 0xffff;
                }
                
                if (capabilityPrint == null
                    || capabilityPrint.imageProcessPhoto == null) {
                    throw new Exception();
                }
                
                // Sharpness follows the same rule: 2 if listed, else the first entry, or 0xffff
                // when the first entry is 0xffff.
                if (capabilityPrint.imageProcessPhoto.sharpness[0] != 0xffff
                    && isPrint) {
                    int i = 0;
                    while (i < capabilityPrint.imageProcessPhoto.sharpness.length 
                        && capabilityPrint.imageProcessPhoto.sharpness[i] != 2) {
                        i++;
                    }
                    
                    resultSettings.sharpness =
                        (i == capabilityPrint
                            .imageProcessPhoto.sharpness.length ?
                                capabilityPrint.imageProcessPhoto.sharpness[0] :
                                2);
                } else {
                    resultSettings.sharpness = 0xffff;
                }
            } else {
                if (capabilityPrint == null) {
                    throw new Exception();
                }
                
                // fitToPaper becomes 1 when the capability allows it, else 0xffff.
                resultSettings.fitToPaper = 
                    (capabilityPrint.availableFitToPaper == true) ?
                        1 : 0xffff;
            }
            
            // This runs last because it depends on the final borderlessPrint. With borderlessPrint
            // 1 or 0xffff it yields 0xffff, unless border info is missing, which throws.
            resultSettings.borderMode = 
                findBorderMode(resultSettings.borderlessPrint);
        } catch (Exception e) {
            // A failed check can leave the pass half done, so the six checked fields are reset to
            // 0xffff. The paper size, media type, fitToPaper and the copied configuration values
            // keep what they had.
            Logger.error(e.toString());
            
            resultSettings.borderlessPrint    = 0xffff;
            resultSettings.colorMode          = 0xffff;
            resultSettings.duplexPrint        = 0xffff;
            resultSettings.imageCorrection    = 0xffff;
            resultSettings.sharpness          = 0xffff;
            resultSettings.borderMode         = 0xffff;
        }
    
        // 0 is returned even after a caught failure.
        return 0;
    }    
}
