package com.hihonor.print.password.brand;

/**
 * 更改标题和图片
 */
public class ImageBean {
    private String title;

    /**
     * Both fields are mutable through setters, and neither the title nor the icon value is
     * checked.
     */
    private int drawableIcon;

    /**
     * 构造函数
     *
     * @param title        标题
     * @param drawableIcon 图标
     */
    public ImageBean(String title, int drawableIcon) {
        this.title = title;
        this.drawableIcon = drawableIcon;
    }

    public int getDrawableIcon() {
        return drawableIcon;
    }

    public String getTitle() {
        return title;
    }

    /**
     * setDrawableIcon
     *
     * @param drawableIcon drawableIcon
     */
    public void setDrawableIcon(int drawableIcon) {
        this.drawableIcon = drawableIcon;
    }

    /**
     * setTitle
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
