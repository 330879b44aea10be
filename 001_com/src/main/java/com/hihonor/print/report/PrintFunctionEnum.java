package com.hihonor.print.report;

/**
 * the application function
 *
 */
public enum PrintFunctionEnum {
    /**
     * document print
     */
    DOCUMENT_PRINT(1),

    /**
     * picture print
     */
    PICTURE_PRINT(2),

    /**
     * photo print
     */
    PHOTO_PRINT(3),

    /**
     * scan
     */
    SCAN(4),

    /**
     * screenshot print
     */
    SCREENSHOT_PRINT(5),

    /**
     * cartoon stickers print
     */
    CARTOON_STICKERS_PRINT(6),

    /**
     * large picture print
     */
    LARGE_PICTURE_PRINT(7),

    /**
     * paper recovery
     */
    PAPER_RECOVERY_PRINT(8),

     /**
      * wrong topic print
     */
    WRONG_TOPIC_PRINT(9),

     /**
      * handwritten print
      */
    HANDWRITTEN_PRINT(10),

     /**
      * paper plane print
      */
    PAPER_PLANE_PRINT(11);

    /**
     * Ids start at 1 because 0 means "no function set" in HonorPrintReportData. HANDWRITTEN_PRINT
     * (10) and PAPER_PLANE_PRINT (11) also send a plugin-selection event.
     */
    private final int printFunction;

    PrintFunctionEnum(int printFunction) {
        this.printFunction = printFunction;
    }

    public int getPrintFunction() {
        return printFunction;
    }
}
