package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Keys for CanonPrintJob.printConfigurations. A key that was never set reads as 65535.
 */
public enum CanonPrintJob$Configuration {
    //
    //SDKで扱う設定
    //
    MediaType,
    PaperSize,
    Borderless,
    ColorMode,
    Duplex,
    Copies,
    Quality,
    UserDefinitionSize,
    CustomWidth,
    CustomHeight,
    ManualDuplex
}
