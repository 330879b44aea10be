/*
 * Static helpers for a Bluetooth photo printer flow: they resolve a device from a MAC address,
 * turn print failure codes into user-facing text, parse an NFC tag's JSON payload and recolor
 * preview bitmaps. Most bitmap helpers draw into a new bitmap and leave their input untouched.
 * yellowWithRedOverlay chains a private brightness pass into addColorOverlay. The class also keeps
 * one shared printer info object. setPrinterInfo writes it, and getPrinterInfo and isHyBlePrinter
 * read it, so isHyBlePrinter only answers true after a printer has been set.
 */
package com.hihonor.print.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ble工具类
 *
 */
public class PrintBleUtil {
    private static final String TAG = "PrintBleUtil";

    // nfc打印信息的key
    public static final String PRINT_NFC_EXTRA = "nfc_printer_info";

    // 是否是易打印
    public static final String PRINT_PROGRESS_OP = "OP";

    // 颜色分布的起始位置
    public static final String PRINT_PROGRESS_START_POSITION = "startPosition";

    // 颜色分布的结束位置
    public static final String PRINT_PROGRESS_END_POSITION = "endPosition";

    // 预热时
    public static final String PRINT_PROGRESS_PREHEAT = "preheat";

    // 打印开始
    public static final String PRINT_PROGRESS_START = "start";

    // 打印黄色
    public static final String PRINT_PROGRESS_YELLOW = "yellow";

    // 打印蓝色
    public static final String PRINT_PROGRESS_BLUE = "blue";

    // 打印红色
    public static final String PRINT_PROGRESS_RED = "red";

    public static final String PRINT_IMG_NAME = "print_image.jpg";

    /**
     * 通过MAC获取ble设备
     *
     * @param context
     * @param mac
     * @return BluetoothDevice
     */
    @Nullable
    public static BluetoothDevice getBluetoothDeviceByMac(final Context context, String mac) {
        // Returns null on a missing context or an empty address before any system service is
        // touched. Every failure path in this method returns null rather than throwing, so callers
        // must null-check the result.
        if (context == null || TextUtils.isEmpty(mac)) {
            HnLog.e(TAG, "Context or MAC address is invalid");
            return null;
        }
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);

            // 检查 BluetoothManager 是否可用
            if (bluetoothManager == null) {
                HnLog.e(TAG, "BluetoothManager is not available");
                return null;
            }

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // 检查蓝牙适配器是否可用
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                HnLog.e(TAG, "BluetoothAdapter is not available or not enabled");
                return null;
            }

            // 验证 MAC 地址格式
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                HnLog.e(TAG, "Invalid MAC address format: " + mac);
                return null;
            }

            // getRemoteDevice returns a handle for any valid address, even one the adapter has
            // never seen. A non-null result does not show that the printer is paired or in range.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (device == null) {
                HnLog.e(TAG, "Failed to get BluetoothDevice for MAC: " + mac);
                return null;
            }

            // 尝试获取设备名称，某些情况可能需要权限
            try {
                // Reading the name can throw SecurityException when the connect permission is
                // missing. In that case only the name is dropped from the log, and the device is
                // still returned.
                HnLog.e(TAG, "Device found - Name: " + device.getName() + ", Address: " + device.getAddress());
            } catch (SecurityException e) {
                HnLog.e(TAG, "Device found - Address: " + device.getAddress());
            }
            return device;

        } catch (SecurityException e) {
            // Reached when Bluetooth access is refused before a device is resolved; null is
            // returned.
            HnLog.e(TAG, "Permission denied to access Bluetooth: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            HnLog.e(TAG, "Invalid MAC address, Error: " + e.getMessage());
            return null;
        } catch (Exception e) {
            HnLog.e(TAG, "Unexpected error while getting BluetoothDevice: " + e.getMessage());
            return null;
        }
    }

    /**
     * 打印状态失败内容描述
     *
     * @param context
     * @param reason
     * @return 打印状态失败内容
     */
    public static String getFailContent(Context context, int reason) {
        // A null context yields an empty string, not the generic failure text.
        if (context == null) {
            return "";
        }
        // Starts from the generic failure text, so any reason not matched below falls back to it,
        // including STATUS_REASON_UNKNOWN.
        String result = context.getString(R.string.failed_to_print);
        switch (reason) {
            case PrintJobStatus.STATUS_REASON_PRINTER_OUT_OF_PAPER:
                result = context.getString(R.string.paper_shortage);
                break;
            case PrintJobStatus.STATUS_REASON_LOW_BATTERY:
                result = context.getString(R.string.Battery_shortage);
                break;
            case PrintJobStatus.STATUS_REASON_CHARGING:
                result = context.getString(R.string.under_thermal_protection);
                break;
            case PrintJobStatus.STATUS_REASON_PRINTER_JAMMED:
                result = context.getString(R.string.paper_jammed);
                break;
            case PrintJobStatus.STATUS_REASON_PAPER_NOT_TAKEN:
                result = context.getString(R.string.please_pick_up_and_scan);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 提亮后叠加半透明红色
     *
     * @param bitmap 通道位图
     * @return 叠加后的图像
     */
    public static Bitmap yellowWithRedOverlay(Bitmap bitmap) {
        // 增加亮度
        Bitmap brightnessBitmap = increaseBrightnessWithMatrix(bitmap, 150);
        // 叠加半透明红色
        return addColorOverlay(brightnessBitmap, Color.parseColor("#8FFF0000"));
    }

    /**
     * rgb三通道求和取平均,低于阈值的为黄色，否则是白色
     *
     * @param bitmap 通道位图
     * @return 取平均后的图像
     */
    public static Bitmap onlyYellowChannel(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // All pixels are read in one bulk call and written back in one call, so width * height
        // ints are held twice in memory.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] newPixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = (pixel) & 0xFF;
            // The average uses integer division, and the source alpha is ignored, so the output is
            // fully opaque. For example, (100, 150, 170) averages 140 and becomes yellow, while
            // (200, 200, 200) averages 200 and becomes white.
            int rd = (r + g + b) / 3;
            if (rd < 150) {
                // 黄色通道
                newPixels[i] = 0xFFFFFF00;
            } else {
                newPixels[i] = Color.WHITE;
            }
        }
        output.setPixels(newPixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * 使用 ColorMatrix 增加亮度
     */
    private static Bitmap increaseBrightnessWithMatrix(Bitmap original, float brightness) {
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The matrix adds the offset to R, G and B, leaves alpha alone and clamps each channel at
        // 255. With the 150 used by yellowWithRedOverlay, a pixel of (50, 100, 200) becomes (200,
        // 250, 255).
        ColorMatrix cm = new ColorMatrix(new float[] {1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0,
            brightness, 0, 0, 0, 1, 0});

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(original, 0, 0, paint);

        return bitmap;
    }

    /**
     * 添加颜色叠加
     * 
     * @param original
     * @param color
     * @return
     */
    public static Bitmap addColorOverlay(Bitmap original, int color) {
        // The copy keeps the source config. The rectangle is painted with the default source-over
        // blending, so a translucent color tints the image instead of replacing it. For example,
        // the 0x8F alpha used in yellowWithRedOverlay covers about 56 percent.
        Bitmap bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 绘制原始图像
        canvas.drawBitmap(original, 0, 0, null);

        // 创建颜色叠加画笔
        paint.setColor(color);

        // 在图像上叠加颜色
        canvas.drawRect(0, 0, original.getWidth(), original.getHeight(), paint);

        return bitmap;
    }

    /**
     * 图片模糊
     * 
     * @param context
     * @param original
     * @param radius
     * @return
     */
    public static Bitmap blurBitmap(Context context, Bitmap original, float radius) {
        Bitmap blueBitmap = Bitmap.createBitmap(original);
        RenderScript rs = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(rs, original);
        Allocation output = Allocation.createFromBitmap(rs, blueBitmap);

        // The script works on four 8-bit channels per pixel. setRadius accepts only radii above 0
        // and up to 25, so a larger radius throws.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);

        // copyTo moves the blurred pixels from the output allocation into the bitmap. The
        // RenderScript context is destroyed right after, so each call creates a new one.
        output.copyTo(blueBitmap);
        rs.destroy();
        return blueBitmap;
    }

    /**
     * 添加灰色调
     *
     * @param source 原位图
     * @param ratio  灰度混合比例 (0为原图，1为全灰)
     * @return 混合灰度后的新位图
     */
    public static Bitmap addGrayTone(Bitmap source, float ratio) {
        // The method works on a mutable ARGB_8888 copy so that setPixels is allowed and the source
        // bitmap stays unchanged.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = Color.alpha(pixel);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            // 计算灰度值（加权平均法更符合人眼感知）
            int gray = (int) (0.299 * red + 0.587 * green + 0.114 * blue); // 亮度
            // 原色与灰度按比例混合
            float keep = 1.0F - ratio;
            // Each channel becomes channel * (1 - ratio) + gray * ratio, truncated to int, and
            // alpha is kept. With ratio 0.5, the pixel (200, 100, 0) has gray 118 and becomes
            // (159, 109, 59).
            float grayPart = gray * ratio;
            pixels[i] = Color.argb(alpha, (int) (red * keep + grayPart), (int) (green * keep + grayPart),
                (int) (blue * keep + grayPart));
        }

        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 是否是易打印
     * 
     * @return 是/否
     */
    public static boolean isHyBlePrinter() {
        // Reads the shared field without taking the class lock. It returns true only when printer
        // info has been set and its type equals 5.
        if (sPrinterInfo == null) {
            HnLog.w(TAG, "isBluetoothPrinter: printerInfo is null");
            return false;
        } else {
            boolean isBluetooth = sPrinterInfo.getPrinterType() == 5;
            HnLog.d(TAG, "isBluetoothPrinter: " + isBluetooth);
            return isBluetooth;
        }
    }

    /**
     * 解析nfc信息
     * 
     * @param jsonString
     * @return nfc信息集合
     */
    public static HashMap<String, String> parseNfcJson(String jsonString) {
        // 输出结果
        HashMap<String, String> outList = new HashMap<>();
        // Null or empty input returns an empty map. Malformed JSON also returns an empty map,
        // because the JSONObject constructor throws before anything is added.
        if (TextUtils.isEmpty(jsonString)) {
            return outList;
        }
        try {
            // 解析外层 JSON 对象
            JSONObject jsonObject = new JSONObject(jsonString);

            // 提取外层的 app 字段
            String app = jsonObject.optString("app", "");
            // Once the JSON parses, app is always present, as an empty string when the field is
            // absent. A key named app inside APP_DATA would later overwrite it.
            outList.put("app", app);

            // 提取 APP_DATA 字符串
            String appData = jsonObject.optString("APP_DATA", "");

            // 按分号分割 APP_DATA 内部的键值对
            String[] pairs = appData.split(";");
            // Entries are key+value pairs separated by semicolons. For example, "a+1;b;c+2+3;d+"
            // yields only a mapped to 1. b has no plus, c+2+3 has three parts, and d+ splits to
            // one part because split drops trailing empty strings.
            for (String pair : pairs) {
                // 按加号分割每个键值对
                String[] keyValue = pair.split("\\+");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    // A repeated key keeps the value from its last entry.
                    outList.put(key, value);
                }
            }
        } catch (JSONException e) {
            HnLog.e(TAG, "parseNfcJson JSONException.");
        }
        return outList;
    }

    /**
     * One printer shared across the class. The field is volatile so that the unlocked read in
     * isHyBlePrinter sees the latest write from setPrinterInfo.
     */
    private static volatile HnPrinterInfo sPrinterInfo;

    public synchronized static HnPrinterInfo getPrinterInfo() {
        return sPrinterInfo;
    }

    /**
     * 设置打印机信息
     * 
     * @param printerInfo
     */
    public synchronized static void setPrinterInfo(HnPrinterInfo printerInfo) {
        // A null argument is ignored instead of clearing the field, so this method can replace the
        // stored printer but never remove it.
        if (printerInfo == null) {
            HnLog.w(TAG, "setPrinterInfo: printerInfo is null");
            return;
        }
        sPrinterInfo = printerInfo;
        HnLog.i(TAG, "setPrinterInfo: " + printerInfo.getName());
    }
}
