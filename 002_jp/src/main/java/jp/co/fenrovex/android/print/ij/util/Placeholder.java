package jp.co.fenrovex.android.print.ij.util;

/**
 * Place-holder class
 */
public class Placeholder {
}
