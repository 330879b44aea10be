/*
 * Immutable record of one ink entry (model, colour, status code, level and order), set once in the
 * constructor and readable as fields or through getters.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public class CanonPrinterInkInfo {
    public final String model;
    public final String color;
    public final int inkStatus;
    public final int level;
    public final int order;

    public CanonPrinterInkInfo(String model, String color, int inkStatus, int level, int order) {
        this.model = model;
        this.color = color;
        this.inkStatus = inkStatus;
        this.level = level;
        this.order = order;
    }

    public String getColor() {
        return color;
    }

    public int getInkstatus() {
        return inkStatus;
    }

    public int getLevel() {
        return level;
    }

    public String getModel() {
        return model;
    }

    public int getOrder() {
        return order;
    }
}
