package jp.co.fenrovex.android.print.ij.sdk;

/**
 * isFinished treats every constant except Idle, Preparing, Printing, Canceling and WAIT_FLIP_OVER
 * as finished.
 */
public enum CanonPrintJob$PrintJobStatus {
    //正常系
    Idle,
    Preparing,
    Printing,
    Canceling,
    Canceled,
    Succeeded,
    //異常系
    Failed_InvalidConfig,
    Failed_Rendering,
    Failed_PaperJam,
    Failed_Connection,
    Failed,
    //特殊状態
    WAIT_FLIP_OVER,
}
