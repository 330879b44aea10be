/*
 * Converts HnPrinterInfo to and from a Gson JSON object that holds the printer id, the print
 * capabilities and the scanner capabilities. write emits a flat object of printer fields, followed
 * by nested capabilitiesInfo and ScannerCapabilities objects. read accepts the same keys in any
 * order, skips unknown ones and rebuilds the value through HnPrinterInfo.Builder. An absent nested
 * object is written as the string "null"; the matching reader recognizes it when beginObject
 * fails, consumes the string and returns nothing. Capabilities are built with whatever printer id
 * has been parsed so far, so printerId must come before capabilitiesInfo in the input, and write
 * puts it there.
 */
package com.hihonor.print.device;

import android.content.Context;
import android.print.PrintAttributes;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.hihonor.hwddmp.arkmiddlesdk.R;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于自定义打印机详情对象以及其属性对象的序列化和反序列化
 *
 */
public class HnPrinterTypeAdapter extends TypeAdapter<HnPrinterInfo> {
    /**
     * Placeholder written as a JSON string, not a JSON null, wherever a nested object is absent.
     * The readers detect it when beginObject throws IllegalStateException, then consume it with
     * nextString.
     */
    private static final String VALUE_NULL = "null";

    private static final String NAME_PRINTER_ID = "printerId";

    private static final String NAME_PRINTER_NAME = "printerName";

    private static final String NAME_LOCAL_ID = "localId";

    private static final String NAME_DESCRIPTION = "description";

    private static final String NAME_IP = "ip";

    private static final String NAME_SN = "sn";

    private static final String NAME_MAC = "mac";

    private static final String NAME_UUID = "uuid";

    private static final String NAME_PRINTER_TYPE = "printerType";

    private static final String NAME_CAPABILITIES_INFO = "capabilitiesInfo";

    private static final String NAME_MARGINS = "margins";

    private static final String NAME_LEFT_MILS = "leftMils";

    private static final String NAME_TOP_MILS = "topMils";

    private static final String NAME_RIGHT_MILS = "rightMils";

    private static final String NAME_BOTTOM_MILS = "bottomMils";

    private static final String NAME_MEDIA_SIZES = "mediaSizes";

    private static final String NAME_MEDIA_SIZE_ID = "mediaSizeId";

    private static final String NAME_DEFAULT = "default";

    private static final String NAME_LABEL = "label";

    private static final String NAME_WIDTH_MILS = "widthMils";

    private static final String NAME_HEIGHT_MILS = "heightMils";

    /**
     * Also used for the scanner's resolutions, which are a plain string array rather than objects
     * with id, label, dpi and default flag.
     */
    private static final String NAME_RESOLUTIONS = "resolutions";

    private static final String NAME_RESOLUTION_ID = "id";

    /**
     * Same key text as NAME_LABEL; which meaning applies depends only on whether it appears in a
     * media size object or a resolution object.
     */
    private static final String NAME_RESOLUTION_LABEL = "label";

    private static final String NAME_RESOLUTION_HORIZONTAL_DPI = "horizontalDpi";

    private static final String NAME_RESOLUTION_VERTICAL_DPI = "verticalDpi";

    /**
     * Shared by the printer and scanner sections with different shapes: under capabilitiesInfo it
     * holds an object with supportedModes and defaultColorMode ints, under ScannerCapabilities an
     * array of strings.
     */
    private static final String NAME_COLOR_MODES = "colorModes";

    private static final String NAME_DUPLEX_MODES = "duplexModes";

    private static final String NAME_SUPPORTED_MODES = "supportedModes";

    /**
     * An int inside the printer colorModes object, but a string placed directly in the scanner
     * object.
     */
    private static final String NAME_DEFAULT_COLOR_MODE = "defaultColorMode";

    private static final String NAME_DEFAULT_DUPLEX_MODE = "defaultDuplexMode";

    private static final String NAME_SUPPORT_MAX_WIDTH = "supportMaxWidth";

    private static final String NAME_SUPPORT_MAX_HEIGHT = "supportMaxHeight";

    private static final String NAME_SUPPORT_MIN_WIDTH = "supportMinWidth";

    private static final String NAME_SUPPORT_MIN_HEIGHT = "supportMinHeight";

    private static final String NAME_PRINT_QUALITIES = "printQualities";

    private static final String NAME_PRODUCT_ID = "productId";

    /**
     * Unlike the other keys this one starts with a capital letter; String switches compare with
     * equals, so readers and writers must use this exact spelling.
     */
    private static final String NAME_SCANNER_CAPABILITIES_INFO = "ScannerCapabilities";

    private static final String NAME_CONTENT_TYPES = "contentTypes";

    private static final String NAME_DOCUMENT_FORMATS = "documentFormats";

    private static final String NAME_PRINT_QUALITY_CODE = "printQualityCode";

    private static final String NAME_SUPPORT_SCAN = "supportScan";

    private static final String NAME_RESOLUTION = "resolution";

    private static final String NAME_DEFAULT_DOCUMENT_FORMAT = "defaultDocumentFormat";

    private static final String NAME_DEFAULT_CONTENT_TYPE = "defaultContentType";

    private static final String NAME_DEFAULT_RESOLUTION = "defaultResolution";

    /**
     * Used only for resource lookups: print-quality labels in readPrintQuality, and the
     * PackageManager for custom media-size labels in writeMediaSizes.
     */
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public HnPrinterTypeAdapter(Context context) {
        mContext = context;
    }

    /**
     * Parses the capabilitiesInfo object into a builder tied to printerId, passing each known key
     * to its own reader. Returns null for the "null" placeholder; the builder created first is
     * then simply dropped.
     */
    @Nullable
    private HnPrinterCapabilitiesInfo readCapabilitiesInfo(JsonReader reader, PrinterId printerId)
            throws IOException {
        HnPrinterCapabilitiesInfo.Builder builder =
                new HnPrinterCapabilitiesInfo.Builder(printerId);
        try {
            reader.beginObject();
        } catch (IllegalStateException exception) {
            reader.nextString();
            return null;
        }
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_MARGINS:
                    readMargins(reader, builder);
                    break;
                case NAME_MEDIA_SIZES:
                    readMediaSizes(reader, builder);
                    break;
                case NAME_RESOLUTIONS:
                    readResolutions(reader, builder);
                    break;
                case NAME_COLOR_MODES:
                    readColorModes(reader, builder);
                    break;
                case NAME_DUPLEX_MODES:
                    readDuplexModes(reader, builder);
                    break;
                case NAME_SUPPORT_MAX_WIDTH:
                    builder.setSupportMaxWidth(reader.nextInt());
                    break;
                case NAME_SUPPORT_MAX_HEIGHT:
                    builder.setSupportMaxHeight(reader.nextInt());
                    break;
                case NAME_SUPPORT_MIN_WIDTH:
                    builder.setSupportMinWidth(reader.nextInt());
                    break;
                case NAME_SUPPORT_MIN_HEIGHT:
                    builder.setSupportMinHeight(reader.nextInt());
                    break;
                case NAME_PRINT_QUALITIES:
                    readPrintQualities(reader, builder);
                    break;
                // Unknown keys are skipped as whole values, nested or not, so extra fields do not
                // break parsing.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return builder.build();
    }

    /**
     * Reads the colorModes object into the builder; a missing key keeps the default of 1. For
     * example, {"supportedModes":3} with no defaultColorMode gives supported 3 and default 1.
     */
    private void readColorModes(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        reader.beginObject();
        int supportedModes = 1;
        int defaultColorMode = 1;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_SUPPORTED_MODES:
                    supportedModes = reader.nextInt();
                    break;
                case NAME_DEFAULT_COLOR_MODE:
                    defaultColorMode = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Applied only after endObject, so both values are known even when defaultColorMode comes
        // before supportedModes in the JSON.
        builder.setColorModes(supportedModes, defaultColorMode);
    }

    /**
     * Mirrors readColorModes for the duplexModes object; both values again default to 1 when their
     * key is absent.
     */
    private void readDuplexModes(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        reader.beginObject();
        int supportedModes = 1;
        int defaultDuplexMode = 1;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_SUPPORTED_MODES:
                    supportedModes = reader.nextInt();
                    break;
                case NAME_DEFAULT_DUPLEX_MODE:
                    defaultDuplexMode = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        builder.setDuplexModes(supportedModes, defaultDuplexMode);
    }

    /**
     * Reads minimum margins in mils, with any missing side defaulting to 0. For the "null"
     * placeholder the builder's margins are left unset rather than set to zero.
     */
    private void readMargins(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        try {
            reader.beginObject();
        } catch (IllegalStateException exception) {
            reader.nextString();
            return;
        }

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_LEFT_MILS:
                    left = reader.nextInt();
                    break;
                case NAME_TOP_MILS:
                    top = reader.nextInt();
                    break;
                case NAME_RIGHT_MILS:
                    right = reader.nextInt();
                    break;
                case NAME_BOTTOM_MILS:
                    bottom = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Built once all four sides are read, because the keys may arrive in any order.
        builder.setMinMargins(new PrintAttributes.Margins(left, top, right, bottom));
    }


    /**
     * Reads one media size entry and adds it to the builder with its default flag; fields missing
     * from the entry keep empty or zero values.
     */
    private void readMediaSize(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        String id = "";
        String label = "";
        int width = 0;
        int height = 0;
        boolean isDefault = false;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_MEDIA_SIZE_ID:
                    id = reader.nextString();
                    break;
                case NAME_DEFAULT:
                    isDefault = reader.nextBoolean();
                    break;
                case NAME_LABEL:
                    label = reader.nextString();
                    break;
                case NAME_WIDTH_MILS:
                    width = reader.nextInt();
                    break;
                case NAME_HEIGHT_MILS:
                    height = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // A recognized standard id wins: its predefined size is used and the JSON label and mils
        // are ignored, which matches writeMediaSizes writing an empty label for standard sizes.
        // Only an unrecognized id falls back to a custom size, e.g. id "custom_1", label "Photo",
        // 4000 x 6000 mils. The framework MediaSize constructor rejects an empty id or label or a
        // non-positive size, so an incomplete custom entry throws here.
        PrintAttributes.MediaSize mediaSize = HnPrintAttributes.HnMediaSize
                .getStandardMediaSizeById(id);
        if (mediaSize == null) {
            mediaSize = new PrintAttributes.MediaSize(id, label, width, height);
        }
        // asPortrait swaps the sides when width exceeds height, e.g. 11000 x 8500 is stored as
        // 8500 x 11000.
        builder.addMediaSize(mediaSize.asPortrait(), isDefault);
    }

    /**
     * Reads the mediaSizes array and adds its entries in array order; an empty array adds none.
     */
    private void readMediaSizes(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            readMediaSize(reader, builder);
        }
        reader.endArray();
    }

    /**
     * Reads print qualities as a plain array of int codes. Each code gets its label at read time,
     * so labels come from this Context's resources and not from the JSON.
     */
    private void readPrintQualities(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            int printQualityCode = reader.nextInt();
            HnPrintQuality hnPrintQuality = readPrintQuality(printQualityCode);
            builder.addHnPrintQuality(hnPrintQuality);
        }
        reader.endArray();
    }

    /**
     * Maps a quality code to its localized label. Codes other than high, normal and draft are
     * still kept, but with an empty label.
     */
    private HnPrintQuality readPrintQuality(int printQualityCode) {
        String printQualityLabel = "";
        switch (printQualityCode) {
            case HnPrintQuality.PRINT_QUALITY_HIGH:
                printQualityLabel = mContext.getString(R.string.print_quality_high);
                break;
            case HnPrintQuality.PRINT_QUALITY_NORMAL:
                printQualityLabel = mContext.getString(R.string.print_quality_normal);
                break;
            case HnPrintQuality.PRINT_QUALITY_DRAFT:
                printQualityLabel = mContext.getString(R.string.print_quality_draft);
                break;
            default:
                break;
        }
        return new HnPrintQuality(printQualityLabel, printQualityCode);
    }

    /**
     * Reads the printerId object and keeps only localId. Returns null for the "null" placeholder,
     * for an object without localId and for an empty localId; read then rejects the whole record.
     */
    @Nullable
    private PrinterId readPrinterId(JsonReader reader) throws IOException {
        String localId = "";
        try {
            reader.beginObject();
        } catch (IllegalStateException exception) {
            reader.nextString();
            return null;
        }
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_LOCAL_ID:
                    localId = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // TextUtils.isEmpty treats both null and "" as empty, so {} and {"localId":""} both give
        // null.
        return TextUtils.isEmpty(localId) ? null : new PrinterId(localId);
    }

    /**
     * Reads one resolution. Missing DPI values default to 1 and a missing id or label to the empty
     * string; the framework Resolution constructor rejects an empty id or label or a non-positive
     * dpi, so such an entry throws.
     */
    private void readResolution(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        String id = "";
        String label = "";
        boolean isDefault = false;
        int horizontalDpi = 1;
        int verticalDpi = 1;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_DEFAULT:
                    isDefault = reader.nextBoolean();
                    break;
                case NAME_RESOLUTION_ID:
                    id = reader.nextString();
                    break;
                case NAME_RESOLUTION_LABEL:
                    label = reader.nextString();
                    break;
                case NAME_RESOLUTION_HORIZONTAL_DPI:
                    horizontalDpi = reader.nextInt();
                    break;
                case NAME_RESOLUTION_VERTICAL_DPI:
                    verticalDpi = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution(id, label,
                horizontalDpi, verticalDpi);
        // The default flag comes from the entry itself; writeResolutions sets it by comparing each
        // resolution with the defaults.
        builder.addResolution(resolution, isDefault);
    }

    /**
     * Reads the resolutions array in order, one object per resolution.
     */
    private void readResolutions(JsonReader reader, HnPrinterCapabilitiesInfo.Builder builder)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            readResolution(reader, builder);
        }
        reader.endArray();
    }

    /**
     * Parses the ScannerCapabilities object into a new HnScannerCapabilitiesInfo, setting only the
     * fields that are present. Returns null for the "null" placeholder.
     */
    @Nullable
    private HnScannerCapabilitiesInfo readScannerCapabilities(JsonReader reader)
            throws IOException {
        HnScannerCapabilitiesInfo info = new HnScannerCapabilitiesInfo();
        try {
            reader.beginObject();

        } catch (IllegalStateException exception) {
            reader.nextString();
            return null;
        }
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                // The four list keys hold string arrays. The local strings is declared in this
                // case and reused by the later cases, since all cases share one switch scope;
                // width and height below work the same way.
                case NAME_CONTENT_TYPES:
                    String[] strings = readScannerStringArray(reader);
                    info.setContentTypes(strings);
                    break;
                case NAME_DOCUMENT_FORMATS:
                    strings = readScannerStringArray(reader);
                    info.setDocumentFormats(strings);
                    break;
                case NAME_COLOR_MODES:
                    strings = readScannerStringArray(reader);
                    info.setColorModes(strings);
                    break;
                case NAME_RESOLUTIONS:
                    strings = readScannerStringArray(reader);
                    info.setSupportedResolutions(strings);
                    break;

                // Scanner defaults are single strings, unlike the int defaults in the printer
                // capabilities.
                case NAME_DEFAULT_COLOR_MODE:
                    info.setDefaultColorMode(reader.nextString());
                    break;
                case NAME_DEFAULT_CONTENT_TYPE:
                    info.setDefaultContentType(reader.nextString());
                    break;
                case NAME_DEFAULT_DOCUMENT_FORMAT:
                    info.setDefaultDocumentFormat(reader.nextString());
                    break;
                case NAME_DEFAULT_RESOLUTION:
                    info.setDefaultResolution(reader.nextString());
                    break;

                case NAME_SUPPORT_MAX_WIDTH:
                    int width = reader.nextInt();
                    info.setMaxWidth(width);
                    break;
                case NAME_SUPPORT_MAX_HEIGHT:
                    int height = reader.nextInt();
                    info.setMaxHeight(height);
                    break;
                case NAME_SUPPORT_MIN_WIDTH:
                    width = reader.nextInt();
                    info.setMinWidth(width);
                    break;
                case NAME_SUPPORT_MIN_HEIGHT:
                    height = reader.nextInt();
                    info.setMinHeight(height);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return info;
    }

    /**
     * Collects an array of strings in order. An empty array gives a zero-length array, never null.
     */
    private String[] readScannerStringArray(JsonReader reader) throws IOException {
        reader.beginArray();
        List<String> list = new ArrayList<>();
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.endArray();
        return list.toArray(new String[0]);
    }

    /**
     * Writes the capabilitiesInfo key, then either the capabilities object or the "null"
     * placeholder. Defaults from capabilities.getDefaults() are encoded next to the supported
     * values: as per-entry flags for media sizes and resolutions, and as default fields for color
     * and duplex modes. That is how readCapabilitiesInfo recovers them.
     */
    private void writeCapabilitiesInfo(JsonWriter writer, HnPrinterCapabilitiesInfo capabilities)
            throws IOException {
        writer.name(NAME_CAPABILITIES_INFO);
        if (capabilities != null) {
            HnPrintAttributes defaults = capabilities.getDefaults();
            writer.beginObject();
            // Margins
            PrintAttributes.Margins margins = capabilities.getMinMargins();
            writeMargins(writer, margins);

            // Media size
            List<PrintAttributes.MediaSize> mediaSizes = capabilities.getMediaSizes();
            PrintAttributes.MediaSize defaultMediaSize = defaults.getMediaSize();
            writeMediaSizes(writer, mediaSizes, defaultMediaSize);

            // Resolutions
            List<PrintAttributes.Resolution> resolutions = capabilities.getResolutions();
            PrintAttributes.Resolution defaultResolution = defaults.getResolution();
            writeResolutions(writer, resolutions, defaultResolution);

            // Color modes
            int colorModes = capabilities.getColorModes();
            int defaultColorMode = defaults.getColorMode();
            writeColorModes(writer, colorModes, defaultColorMode);

            // Duplex modes
            int duplexMode = capabilities.getDuplexModes();
            int defaultDuplexMode = defaults.getDuplexMode();
            writeDuplexModes(writer, duplexMode, defaultDuplexMode);

            // 最大宽高最小宽高
            writer.name(NAME_SUPPORT_MAX_WIDTH).value(capabilities.getSupportMaxWidth());
            writer.name(NAME_SUPPORT_MAX_HEIGHT).value(capabilities.getSupportMaxHeight());
            writer.name(NAME_SUPPORT_MIN_WIDTH).value(capabilities.getSupportMinWidth());
            writer.name(NAME_SUPPORT_MIN_HEIGHT).value(capabilities.getSupportMinHeight());

            // print quality
            List<HnPrintQuality> hnPrintQualities = capabilities.getSupportPrintQualitys();
            writeHnPrintQuality(writer, hnPrintQualities);

            writer.endObject();
        } else {
            writer.value(VALUE_NULL);
        }
    }

    /**
     * Writes supported and default color modes as a nested object, the shape readColorModes
     * expects.
     */
    private void writeColorModes(JsonWriter writer, int colorModes, int defaultColorMode)
            throws IOException {
        writer.name(NAME_COLOR_MODES);
        writer.beginObject();
        writer.name(NAME_SUPPORTED_MODES).value(colorModes);
        writer.name(NAME_DEFAULT_COLOR_MODE).value(defaultColorMode);
        writer.endObject();
    }

    /**
     * Same nested shape for duplex modes, read back by readDuplexModes.
     */
    private void writeDuplexModes(JsonWriter writer, int duplexModes, int defaultDuplexMode)
            throws IOException {
        writer.name(NAME_DUPLEX_MODES);
        writer.beginObject();
        writer.name(NAME_SUPPORTED_MODES).value(duplexModes);
        writer.name(NAME_DEFAULT_DUPLEX_MODE).value(defaultDuplexMode);
        writer.endObject();
    }

    /**
     * Only the numeric codes are written, and labels are rebuilt from resources on read. A null
     * list becomes an empty array, never the "null" placeholder, so readPrintQualities can always
     * call beginArray.
     */
    private void writeHnPrintQuality(JsonWriter writer, List<HnPrintQuality> hnPrintQualities)
            throws IOException {
        writer.name(NAME_PRINT_QUALITIES);
        writer.beginArray();
        if (hnPrintQualities != null) {
            for (HnPrintQuality hnPrintQuality : hnPrintQualities) {
                writer.value(hnPrintQuality.getPrintQualityCode());
            }
        }
        writer.endArray();
    }

    /**
     * Writes the minimum margins in mils, or the "null" placeholder that readMargins consumes and
     * ignores.
     */
    private void writeMargins(JsonWriter writer, PrintAttributes.Margins margins)
            throws IOException {
        writer.name(NAME_MARGINS);
        if (margins != null) {
            writer.beginObject();
            writer.name(NAME_LEFT_MILS).value(margins.getLeftMils());
            writer.name(NAME_TOP_MILS).value(margins.getTopMils());
            writer.name(NAME_RIGHT_MILS).value(margins.getRightMils());
            writer.name(NAME_BOTTOM_MILS).value(margins.getBottomMils());
            writer.endObject();
        } else {
            writer.value(VALUE_NULL);
        }
    }

    /**
     * Writes one media size entry. Key order here does not matter to readMediaSize, which matches
     * by key.
     */
    private void writeMediaSize(JsonWriter writer, String id, boolean isDefault, String label,
            int width, int height) throws IOException {
        writer.beginObject();
        writer.name(NAME_MEDIA_SIZE_ID).value(id);
        writer.name(NAME_DEFAULT).value(isDefault);
        writer.name(NAME_LABEL).value(label);
        writer.name(NAME_WIDTH_MILS).value(width);
        writer.name(NAME_HEIGHT_MILS).value(height);
        writer.endObject();
    }

    /**
     * Writes each non-null media size, skipping null entries; a null list gives an empty array.
     */
    private void writeMediaSizes(JsonWriter writer, List<PrintAttributes.MediaSize> mediaSizes,
            PrintAttributes.MediaSize defaultMediaSize) throws IOException {
        String endPointMediaSizeLabel;
        writer.name(NAME_MEDIA_SIZES);
        writer.beginArray();
        if (mediaSizes != null) {
            for (PrintAttributes.MediaSize mediaSize : mediaSizes) {
                if (mediaSize == null) {
                    continue;
                }
                // Standard sizes get an empty label because readMediaSize restores them by id.
                // Custom sizes need their resolved label so the reader can rebuild them.
                if (!HnPrintAttributes.HnMediaSize.isStandard(mediaSize)) {
                    endPointMediaSizeLabel = mediaSize.getLabel(mContext.getPackageManager());
                } else {
                    endPointMediaSizeLabel = "";
                }
                // The default is matched by id, so only entries whose id equals the default media
                // size's id are flagged true.
                boolean isDefault = mediaSize.getId().equals(defaultMediaSize.getId());
                writeMediaSize(
                        writer,
                        mediaSize.getId(),
                        isDefault,
                        endPointMediaSizeLabel,
                        mediaSize.getWidthMils(),
                        mediaSize.getHeightMils());
            }
        }
        writer.endArray();
    }

    /**
     * Writes printerId as an object that holds only localId, or the "null" placeholder, which read
     * later rejects.
     */
    private void writePrinterId(JsonWriter writer, PrinterId printerId) throws IOException {
        writer.name(NAME_PRINTER_ID);
        if (printerId != null) {
            writer.beginObject();
            writer.name(NAME_LOCAL_ID).value(printerId.getLocalId());
            writer.endObject();
        } else {
            writer.value(VALUE_NULL);
        }
    }

    /**
     * Writes one resolution with its default flag; readResolution accepts the keys in any order.
     */
    private void writeResolution(JsonWriter writer, PrintAttributes.Resolution resolution,
            boolean isDefault)
            throws IOException {
        writer.beginObject();
        writer.name(NAME_RESOLUTION_ID).value(resolution.getId());
        writer.name(NAME_RESOLUTION_LABEL).value(resolution.getLabel());
        writer.name(NAME_RESOLUTION_HORIZONTAL_DPI).value(resolution.getHorizontalDpi());
        writer.name(NAME_RESOLUTION_VERTICAL_DPI).value(resolution.getVerticalDpi());
        writer.name(NAME_DEFAULT).value(isDefault);
        writer.endObject();
    }

    /**
     * A resolution counts as default when it equals defaultResolution by equals, not by id as with
     * media sizes.
     */
    private void writeResolutions(JsonWriter writer, List<PrintAttributes.Resolution> resolutions,
            PrintAttributes.Resolution defaultResolution) throws IOException {
        writer.name(NAME_RESOLUTIONS);
        writer.beginArray();
        if (resolutions != null) {
            for (PrintAttributes.Resolution resolution : resolutions) {
                final boolean isDefault = resolution.equals(defaultResolution);
                writeResolution(writer, resolution, isDefault);
            }
        }
        writer.endArray();
    }

    /**
     * Writes the scanner section as four string arrays, the min and max sizes and four string
     * defaults, or the "null" placeholder. The keys match those in readScannerCapabilities.
     */
    private void writeScannerCapabilities(JsonWriter writer,
            HnScannerCapabilitiesInfo scannerCapabilities) throws IOException {
        writer.name(NAME_SCANNER_CAPABILITIES_INFO);
        if (scannerCapabilities != null) {
            writer.beginObject();
            String[] colorModes = scannerCapabilities.getColorModes();
            // 写入颜色方式
            writeScannerColorModes(writer, colorModes);
            String[] contentTypes = scannerCapabilities.getContentTypes();
            // 写入content类型
            writeScannerContentTypes(writer, contentTypes);
            String[] documentFormats = scannerCapabilities.getDocumentFormats();
            // 写入文档类型
            writeScannerDocumentFormats(writer, documentFormats);
            String[] resolutions = scannerCapabilities.getSupportedResolutions();
            // 写入分辨率类型
            writeScannerResolutions(writer, resolutions);
            // 最大宽高最小宽高
            writer.name(NAME_SUPPORT_MIN_WIDTH).value(scannerCapabilities.getMinWidth());
            writer.name(NAME_SUPPORT_MIN_HEIGHT).value(scannerCapabilities.getMinHeight());
            writer.name(NAME_SUPPORT_MAX_WIDTH).value(scannerCapabilities.getMaxWidth());
            writer.name(NAME_SUPPORT_MAX_HEIGHT).value(scannerCapabilities.getMaxHeight());

            writer.name(NAME_DEFAULT_COLOR_MODE).value(scannerCapabilities.getDefaultColorMode());
            writer.name(NAME_DEFAULT_CONTENT_TYPE)
                    .value(scannerCapabilities.getDefaultContentType());
            writer.name(NAME_DEFAULT_DOCUMENT_FORMAT)
                    .value(scannerCapabilities.getDefaultDocumentFormat());
            writer.name(NAME_DEFAULT_RESOLUTION).value(scannerCapabilities.getDefaultResolution());
            writer.endObject();
        } else {
            writer.value(VALUE_NULL);
        }
    }

    /**
     * Writes the scanner color modes as a string array, with a null array giving []; the three
     * writers below follow the same pattern under their own keys.
     */
    private void writeScannerColorModes(JsonWriter writer, String[] colorModes) throws IOException {
        writer.name(NAME_COLOR_MODES);
        writer.beginArray();
        if (colorModes != null) {
            for (String colorMode : colorModes) {
                writer.value(colorMode);
            }
        }
        writer.endArray();
    }

    private void writeScannerContentTypes(JsonWriter writer, String[] contentTypes)
            throws IOException {
        writer.name(NAME_CONTENT_TYPES);
        writer.beginArray();
        if (contentTypes != null) {
            for (String contentType : contentTypes) {
                writer.value(contentType);
            }
        }
        writer.endArray();
    }

    private void writeScannerDocumentFormats(JsonWriter writer, String[] documentFormats)
            throws IOException {
        writer.name(NAME_DOCUMENT_FORMATS);
        writer.beginArray();
        if (documentFormats != null) {
            for (String documentFormat : documentFormats) {
                writer.value(documentFormat);
            }
        }
        writer.endArray();
    }

    private void writeScannerResolutions(JsonWriter writer, String[] resolutions)
            throws IOException {
        writer.name(NAME_RESOLUTIONS);
        writer.beginArray();
        if (resolutions != null) {
            for (String resolution : resolutions) {
                writer.value(resolution);
            }
        }
        writer.endArray();
    }

    /**
     * 反序列化
     *
     * @param reader 输入流
     * @return HnPrinterInfo
     * @throws IOException IOException
     */
    @Override
    public HnPrinterInfo read(JsonReader reader) throws IOException {
        // Fields absent from the JSON keep these values: empty strings, printerType -1, no printer
        // or scanner capabilities and supportScan false.
        PrinterId id = null;
        String printerName = "";
        String description = "";
        String ip = "";
        String sn = "";
        String mac = "";
        String uuid = "";
        int printerType = -1;
        HnPrinterCapabilitiesInfo capabilities = null;
        String productId = "";
        HnScannerCapabilitiesInfo scannerCapabilities = null;
        boolean supportScan = false;
        reader.beginObject();
        // Keys may come in any order, except that printerId must precede capabilitiesInfo, because
        // readCapabilitiesInfo receives the id read so far, or null if none.
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case NAME_PRINTER_ID:
                    id = readPrinterId(reader);
                    break;
                case NAME_PRINTER_NAME:
                    printerName = reader.nextString();
                    break;
                case NAME_DESCRIPTION:
                    description = reader.nextString();
                    break;
                case NAME_IP:
                    ip = reader.nextString();
                    break;
                case NAME_SN:
                    sn = reader.nextString();
                    break;
                case NAME_MAC:
                    mac = reader.nextString();
                    break;
                case NAME_UUID:
                    uuid = reader.nextString();
                    break;
                case NAME_PRINTER_TYPE:
                    printerType = reader.nextInt();
                    break;
                case NAME_PRODUCT_ID:
                    productId = reader.nextString();
                    break;
                case NAME_CAPABILITIES_INFO:
                    capabilities = readCapabilitiesInfo(reader, id);
                    break;
                case NAME_SCANNER_CAPABILITIES_INFO:
                    scannerCapabilities = readScannerCapabilities(reader);
                    break;
                case NAME_SUPPORT_SCAN:
                    supportScan = reader.nextBoolean();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Records without a usable id end here: a missing printerId, the "null" placeholder and an
        // empty localId all throw IllegalStateException, after the whole object has been consumed.
        if (id == null) {
            throw new IllegalStateException("printer id can not be null");
        }

        // The third builder argument is always null; the other parsed values, including null
        // capabilities, are applied through the setters.
        HnPrinterInfo.Builder builder = new HnPrinterInfo.Builder(id, printerName, null,
                description);
        builder.setPrinterType(printerType).setIp(ip).setSn(sn).setMac(mac).setUuid(uuid)
                .setSupportScan(supportScan).setCapabilities(capabilities)
                .setProductId(productId).setScannerCapabilities(scannerCapabilities);
        return builder.build();
    }

    /**
     * 序列化
     *
     * @param writer 输出流
     * @param value 打印机信息
     * @throws IOException IOException
     */
    @Override
    public void write(JsonWriter writer, HnPrinterInfo value) throws IOException {
        // value must not be null, since its getters are called directly. Scalar fields come first
        // and the two nested sections last, using the same keys that read switches on.
        writer.beginObject();
        writePrinterId(writer, value.getId());
        writer.name(NAME_PRINTER_NAME).value(value.getName());
        writer.name(NAME_DESCRIPTION).value(value.getDescription());
        writer.name(NAME_IP).value(value.getIp());
        writer.name(NAME_SN).value(value.getSn());
        writer.name(NAME_MAC).value(value.getMac());
        writer.name(NAME_UUID).value(value.getUuid());
        writer.name(NAME_PRINTER_TYPE).value(value.getPrinterType());
        writer.name(NAME_SUPPORT_SCAN).value(value.getSupportScan());
        writer.name(NAME_PRODUCT_ID).value(value.getProductId());

        writeCapabilitiesInfo(writer, value.getCapabilities());
        writeScannerCapabilities(writer, value.getScannerCapabilities());
        writer.endObject();
    }
}
