/*
 * Carries a search's context and listener inside a MSG_START_SEARCH message.
 */
package jp.co.fenrovex.android.print.ij.util;

import android.content.Context;

/**
 * Request parameter
 */
class SearchRequest {

    public Context context;
    public PrinterSearchListener listener;
}
