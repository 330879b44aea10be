package com.hihonor.print.ui.util;

import android.graphics.Point;
import android.util.Size;

import java.util.List;

/**
 * A sticker sheet layout: the sheet size in pixels and the slots the images go to.
 */
public class PaperSetting {
    private final int mWidth;
    private final int mHeight;
    private final List<ImageConfig> mImageConfigs;

    public PaperSetting(int width, int height, List<ImageConfig> imageConfigs) {
        mWidth = width;
        mHeight = height;
        mImageConfigs = imageConfigs;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public List<ImageConfig> getImageConfigs() {
        return mImageConfigs;
    }

    /**
     * @return how many images one sheet holds
     */
    public int getMaxCount() {
        return mImageConfigs.size();
    }

    @Override
    public String toString() {
        return "PaperSetting{" + mWidth + "x" + mHeight + ", slots=" + mImageConfigs.size() + "}";
    }

    /**
     * One slot: its top-left corner and its size, in pixels of the sheet.
     */
    public static class ImageConfig {
        private final Point mStartPoint;
        private final Size mSize;

        public ImageConfig(Point startPoint, Size size) {
            mStartPoint = startPoint;
            mSize = size;
        }

        public Point getStartPoint() {
            return mStartPoint;
        }

        public Size getSize() {
            return mSize;
        }
    }
}
