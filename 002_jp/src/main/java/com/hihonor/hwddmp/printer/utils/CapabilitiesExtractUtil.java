/*
 * Builds a PrintCapabilitiesInfo from the parameter table that a Canon SDK device reports, where
 * each CanonPrintJob.Configuration key holds a list of integer codes. For paper size, color mode,
 * duplex, media type and border, it reads the list and turns each code into a size or string
 * through the matching ParamConvertUtil convertBack method. Codes that come back null are dropped.
 * L and Hagaki are only ever added as a pair. A missing key leaves that capability empty, and
 * resolutions are always set to an empty list.
 */
package com.hihonor.hwddmp.printer.utils;

import android.print.PrintAttributes;

import com.hihonor.hwddmp.printer.constant.CanonCapabilityConstant;
import com.hihonor.hwddmp.printer.data.PrintCapabilitiesInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob;

public class CapabilitiesExtractUtil {
    private static final String TAG = "CapabilitiesExtractUtil";

    private CapabilitiesExtractUtil() {
    }

    /**
     * paramList is a raw Hashtable, so each value is cast unchecked. A value under one of these
     * keys that is not an ArrayList throws ClassCastException at its cast. The method only reads
     * paramList.
     */
    public static PrintCapabilitiesInfo getCanonPrintCapabilitiesInfo(Hashtable paramList) {
        PrintCapabilitiesInfo printCapabilitiesInfo = new PrintCapabilitiesInfo();
        List<PrintAttributes.MediaSize> canonMediaSize = new ArrayList<>();
        List<String> canonColorMode = new ArrayList<>();
        List<String> canonDuplexValue = new ArrayList<>();
        List<String> canonBorderValue = new ArrayList<>();
        List<String> canonMediaType = new ArrayList<>();
        // Stops the L and Hagaki pair from being added twice. Example: reported codes A4, Hagaki,
        // L give the list A4, L, Hagaki, and a printer that reports only Hagaki still gets L as
        // well.
        boolean hasAdded = false;
        // 纸张处理
        ArrayList<Integer> paperSize = (ArrayList<Integer>) paramList.get(CanonPrintJob.Configuration.PaperSize);
        if (paperSize != null) {
            for (Integer p : paperSize) {
                // A null result means convertBackPaperSize has no case for the code, so that size
                // is skipped rather than added as null.
                PrintAttributes.MediaSize sdkPaperSize = ParamConvertUtil.convertBackPaperSize(p);
                // L 与 Hagaki 纸张一起添加，且只添加一次
                if (sdkPaperSize != null) {
                    if (sdkPaperSize.equals(CanonCapabilityConstant.CANON_MEDIA_SIZE_L) ||
                            sdkPaperSize.equals(CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI)) {
                        if (!hasAdded) {
                            canonMediaSize.add(CanonCapabilityConstant.CANON_MEDIA_SIZE_L);
                            canonMediaSize.add(CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI);
                            hasAdded = true;
                        }
                    } else {
                        // Other sizes keep the reported order and are not de-duplicated, so a code
                        // reported twice appears twice.
                        canonMediaSize.add(sdkPaperSize);
                    }
                }
            }
        }
        // 色彩
        ArrayList<Integer> colorMode = (ArrayList<Integer>) paramList.get(CanonPrintJob.Configuration.ColorMode);
        // The remaining keys follow the same pattern: codes with no mapping turn into null and are
        // dropped, and reported order is kept.
        if (colorMode != null) {
            for (Integer integer : colorMode) {
                String sdkColorMode = ParamConvertUtil.convertBackColorMode(integer);
                if (sdkColorMode != null) {
                    canonColorMode.add(sdkColorMode);
                }
            }
        }
        // 单双面
        ArrayList<Integer> duplex = (ArrayList<Integer>) paramList.get(CanonPrintJob.Configuration.Duplex);
        if (duplex != null) {
            for (Integer i : duplex) {
                String sdkDuplex = ParamConvertUtil.convertBackDuplexValue(i);
                if (sdkDuplex != null) {
                    canonDuplexValue.add(sdkDuplex);
                }
            }
        }
        // 纸张类型
        ArrayList<Integer> mediaType = (ArrayList<Integer>) paramList.get(CanonPrintJob.Configuration.MediaType);
        if (mediaType != null) {
            for (Integer i : mediaType) {
                String sdkMediaType = ParamConvertUtil.convertBackMediaTypeValue(i);
                if (sdkMediaType != null) {
                    canonMediaType.add(sdkMediaType);
                }
            }
        }
        // 边框
        ArrayList<Integer> borderlessValues = (ArrayList<Integer>) paramList.get(CanonPrintJob.Configuration.Borderless);
        if (borderlessValues != null) {
            for (Integer i : borderlessValues) {
                String sdkBoard = ParamConvertUtil.convertBackBorderValue(i);
                if (sdkBoard != null) {
                    canonBorderValue.add(sdkBoard);
                }
            }
        }
        // toArray(new String[0]) sizes the array to the list, so an absent key yields an empty
        // array, never null.
        printCapabilitiesInfo.setColorModes(canonColorMode.toArray(new String[0]));
        printCapabilitiesInfo.setDuplexModes(canonDuplexValue.toArray(new String[0]));
        printCapabilitiesInfo.setMediaSizes(canonMediaSize);
        printCapabilitiesInfo.setMediaTypes(canonMediaType.toArray(new String[0]));
        printCapabilitiesInfo.setBorderModes(canonBorderValue.toArray(new String[0]));
        // the printer's answer holds no resolutions: an empty list
        printCapabilitiesInfo.setResolutions(new ArrayList<>());
        return printCapabilitiesInfo;
    }
}
