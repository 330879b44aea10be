/*
 * Builds four fixed photo layouts for one paper size, each a PaperSetting holding the page size in
 * pixels and a grid of image slots, and passes the selected setting to a listener on click.
 * Geometry is given in millimetres and converted at 300 dpi by mmToPixel. createImageConfigs turns
 * column and row offsets into one slot per grid cell. Position 1, the two-by-two layout, is
 * selected at start.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;
import android.graphics.Point;
import android.util.Size;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.ui.util.PaperSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreviewLayoutStyleItem extends PreviewSettingBaseItem<PaperSetting> {
    private static final int DEFAULT_POSITION = 1;

    /**
     * May be null; onClickInner then does nothing.
     */
    private LayoutStyleListener mListener;

    /**
     * 构造函数
     *
     * @param context  context
     * @param listener 排版样式选择监听
     */
    public PreviewLayoutStyleItem(Context context, LayoutStyleListener listener) {
        mListener = listener;
        init(context);
    }

    /**
     * 触发事件，需要重写的父类
     */
    @Override
    protected void onClickInner() {
        if (mListener != null) {
            mListener.onLayoutStyleSelect(getCurrentValue());
        }
    }

    /**
     * 初始化
     *
     * @param context 上下文对象
     */
    public void init(Context context) {
        String layoutStyleTemplate = context.getResources().getString(R.string.image_layout_style_template);
        List<String> nameList = new ArrayList<>();
        // The number pairs match the column and row counts of the layouts built below, in the same
        // order: 1x2, 2x2, 3x3 and 4x4, giving 2, 4, 9 and 16 slots.
        nameList.add(String.format(Locale.ROOT, layoutStyleTemplate, 1, 2));
        nameList.add(String.format(Locale.ROOT, layoutStyleTemplate, 2, 2));
        nameList.add(String.format(Locale.ROOT, layoutStyleTemplate, 3, 3));
        nameList.add(String.format(Locale.ROOT, layoutStyleTemplate, 4, 4));
        List<PaperSetting> values = new ArrayList<>();
        mSelectPosition = 1;

        // e.g. 80 mm at 300 dpi is 80 * 300 / 25.4 = 944.88, rounded up to 945 px; 52 mm becomes
        // 615 px.
        Size imageSize1 = new Size(mmToPixel(80, 300),
            mmToPixel(52, 300));
        List<PaperSetting.ImageConfig> imageConfigs1 = createImageConfigs(
            new double[]{11.5}, new double[]{14, 70}, 300, imageSize1);
        // Every layout uses the same 101.6 by 152.4 mm page, which is 4 by 6 inches.
        values.add(new PaperSetting(mmToPixel(101.6, 300),
            mmToPixel(152.4, 300), imageConfigs1));
        Size imageSize2 = new Size(mmToPixel(38, 300),
            mmToPixel(52, 300));
        List<PaperSetting.ImageConfig> imageConfigs2 = createImageConfigs(
            new double[]{10.5, 52.5}, new double[]{14.5, 70.5}, 300, imageSize2);
        values.add(new PaperSetting(mmToPixel(101.6, 300),
            mmToPixel(152.4, 300), imageConfigs2));
        Size imageSize3 = new Size(mmToPixel(23, 300),
            mmToPixel(32, 300));
        List<PaperSetting.ImageConfig> imageConfigs3 = createImageConfigs(
            new double[]{10.5, 38.5, 67}, new double[]{15, 52, 89}, 300, imageSize3);
        values.add(new PaperSetting(mmToPixel(101.6, 300),
            mmToPixel(152.4, 300), imageConfigs3));
        Size imageSize4 = new Size(mmToPixel(17, 300),
            mmToPixel(27, 300));
        List<PaperSetting.ImageConfig> imageConfigs4 = createImageConfigs(
            new double[]{10.5, 32, 53, 74}, new double[]{14.5, 42.5, 70.5,
                98.5}, 300, imageSize4);
        values.add(new PaperSetting(mmToPixel(101.6, 300),
            mmToPixel(152.4, 300), imageConfigs4));
        init(context.getString(R.string.print_info_image_layout), nameList,
            PreviewSettingsAdapter.TYPE_STICKER_MODE, values);
    }

    /**
     * Rows are the outer loop, so slots are ordered row by row and in xs order within a row; all
     * slots of one layout share the same image size.
     */
    private List<PaperSetting.ImageConfig> createImageConfigs(double[] xs, double[] ys, int dpi, Size imageSize) {
        List<PaperSetting.ImageConfig> imageConfigs = new ArrayList<>();
        for (double y : ys) {
            for (double x : xs) {
                Point point = new Point(mmToPixel(x, dpi), mmToPixel(y, dpi));
                imageConfigs.add(new PaperSetting.ImageConfig(point, imageSize));
            }
        }
        return imageConfigs;
    }

    // 毫米按dpi换算为像素，1英寸 = 25.4毫米
    private int mmToPixel(double mm, int dpi) {
        // Always rounds up, so any fraction adds a pixel: 10.5 mm gives 124.02, hence 125 px.
        return (int) Math.ceil(mm * dpi / 25.4);
    }

    /**
     * 内部类
     */
    public interface LayoutStyleListener {
        /**
         * 当前选中的排版样式
         *
         * @param value 当前选中的value
         */
        void onLayoutStyleSelect(PaperSetting value);
    }
}
