/*
 * Translates a raw integer error code into the string code used in an upload, using one of four
 * fixed lookup tables chosen by a connection-type string. The four private HashMaps are filled
 * once in the static initializer when the class loads, and afterwards only getErrorCode reads
 * them. getErrorCode picks a table with a string switch and looks up the code. It turns both an
 * unknown connection type and an unmapped code into "0". Many raw codes share one output code, and
 * a raw code may sit in more than one table, so the result depends on both arguments.
 */
package com.hihonor.hwddmp.ddmpdfx;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and one static method, so callers use getErrorCode and never create an
 * instance.
 */
public class BigDataErrorCodeMapper {
    /**
     * Private so the class cannot be instantiated from outside; nothing in the class calls it.
     */
    private BigDataErrorCodeMapper() {
    }

    /**
     * Table read for connect type "mbblink". Keys are raw int codes and values are six-digit
     * upload codes held as strings. Lookups box the int argument to Integer, so only an exact key
     * match hits.
     */
    private static final Map<Integer, String> MBB_ERROR_CODE_MAP = new HashMap<>();
    /**
     * Table read for connect type "p_shelf". Unlike the other tables it has a key of 0 and several
     * negative keys, so those raw values yield a real code instead of the "0" fallback.
     */
    private static final Map<Integer, String> SHELF_ERROR_CODE_MAP = new HashMap<>();
    /**
     * Table read for connect type "blelink"; it shares some keys with the shelf table.
     */
    private static final Map<Integer, String> LINK_BLE_ERROR_CODE_MAP = new HashMap<>();
    /**
     * Table read for connect type "wifi". Its keys run from 500046 to 500112 with 500111 absent,
     * and every value starts with 131.
     */
    private static final Map<Integer, String> LINK_WIFI_ERROR_CODE_MAP = new HashMap<>();

    static {
        // Many MBB codes collapse into a few groups: 402101 to 402105 all give "100002", while
        // 402106 gives "300003". HashMap keeps no order, so the order of these puts does not
        // change any lookup.
        MBB_ERROR_CODE_MAP.put(402101, "100002");
        MBB_ERROR_CODE_MAP.put(402102, "100002");
        MBB_ERROR_CODE_MAP.put(402103, "100002");
        MBB_ERROR_CODE_MAP.put(402104, "100002");
        MBB_ERROR_CODE_MAP.put(402105, "100002");
        MBB_ERROR_CODE_MAP.put(402106, "300003");
        MBB_ERROR_CODE_MAP.put(402107, "100002");
        MBB_ERROR_CODE_MAP.put(402108, "200004");
        MBB_ERROR_CODE_MAP.put(402109, "200004");
        MBB_ERROR_CODE_MAP.put(402110, "200004");
        MBB_ERROR_CODE_MAP.put(402111, "100002");
        MBB_ERROR_CODE_MAP.put(402112, "200004");
        MBB_ERROR_CODE_MAP.put(402113, "200004");
        MBB_ERROR_CODE_MAP.put(402114, "300003");
        MBB_ERROR_CODE_MAP.put(402115, "200004");
        MBB_ERROR_CODE_MAP.put(402301, "100002");
        MBB_ERROR_CODE_MAP.put(402302, "200002");
        MBB_ERROR_CODE_MAP.put(402303, "200001");
        MBB_ERROR_CODE_MAP.put(402304, "200001");
        MBB_ERROR_CODE_MAP.put(402305, "200001");
        MBB_ERROR_CODE_MAP.put(402306, "100002");
        MBB_ERROR_CODE_MAP.put(402307, "200001");
        MBB_ERROR_CODE_MAP.put(402308, "200001");
        MBB_ERROR_CODE_MAP.put(402309, "200001");
        MBB_ERROR_CODE_MAP.put(402310, "200001");
        MBB_ERROR_CODE_MAP.put(402311, "200001");
        MBB_ERROR_CODE_MAP.put(402312, "400002");
        MBB_ERROR_CODE_MAP.put(402313, "100001");
        MBB_ERROR_CODE_MAP.put(402314, "400001");
        MBB_ERROR_CODE_MAP.put(402315, "400002");
        MBB_ERROR_CODE_MAP.put(402316, "400001");
        MBB_ERROR_CODE_MAP.put(402317, "100001");
        MBB_ERROR_CODE_MAP.put(402318, "400005");
        MBB_ERROR_CODE_MAP.put(402319, "100001");
        MBB_ERROR_CODE_MAP.put(402320, "400001");
        // Keys here are not in ascending order (402326 and 402327 come before 402321). Put order
        // matters only when a key repeats, and then the last put wins.
        MBB_ERROR_CODE_MAP.put(402326, "200003");
        MBB_ERROR_CODE_MAP.put(402327, "900001");
        MBB_ERROR_CODE_MAP.put(402321, "200003");
        MBB_ERROR_CODE_MAP.put(402323, "200001");
        MBB_ERROR_CODE_MAP.put(402324, "200001");
        MBB_ERROR_CODE_MAP.put(402206, "900001");
        MBB_ERROR_CODE_MAP.put(402401, "200005");
        MBB_ERROR_CODE_MAP.put(402402, "200005");
        // The small keys 4, 8, 19, 22 and 65535 sit beside the 402xxx codes and all give "900001".
        // They appear in none of the other three tables, so they map only for mbblink.
        MBB_ERROR_CODE_MAP.put(4, "900001");
        MBB_ERROR_CODE_MAP.put(65535, "900001");
        MBB_ERROR_CODE_MAP.put(22, "900001");
        MBB_ERROR_CODE_MAP.put(8, "900001");
        MBB_ERROR_CODE_MAP.put(19, "900001");

        // Shelf codes 403325 and 403307 also appear in the BLE table with the same outputs,
        // "200003" and "200001". Those two raw codes therefore give the same answer for either
        // connect type.
        SHELF_ERROR_CODE_MAP.put(403325, "200003");
        SHELF_ERROR_CODE_MAP.put(403307, "200001");
        SHELF_ERROR_CODE_MAP.put(403401, "200001"); 
        SHELF_ERROR_CODE_MAP.put(600001, "300001");
        SHELF_ERROR_CODE_MAP.put(600007, "120001");
        SHELF_ERROR_CODE_MAP.put(600008, "120002");
        SHELF_ERROR_CODE_MAP.put(600004, "120003");
        SHELF_ERROR_CODE_MAP.put(600006, "600001");
        SHELF_ERROR_CODE_MAP.put(600009, "600001");
        SHELF_ERROR_CODE_MAP.put(600010, "120001");
        SHELF_ERROR_CODE_MAP.put(600003, "120004");
        SHELF_ERROR_CODE_MAP.put(600005, "120004");
        SHELF_ERROR_CODE_MAP.put(600016, "300001");
        SHELF_ERROR_CODE_MAP.put(600002, "120005");
        SHELF_ERROR_CODE_MAP.put(600017, "500003");
        SHELF_ERROR_CODE_MAP.put(600018, "500003");
        SHELF_ERROR_CODE_MAP.put(600019, "500003");
        SHELF_ERROR_CODE_MAP.put(600011, "300001");
        SHELF_ERROR_CODE_MAP.put(600012, "300001");
        SHELF_ERROR_CODE_MAP.put(600013, "300001");
        SHELF_ERROR_CODE_MAP.put(600014, "300003");
        SHELF_ERROR_CODE_MAP.put(600015, "120006");
        SHELF_ERROR_CODE_MAP.put(600020, "600001");
        SHELF_ERROR_CODE_MAP.put(600021, "120007");
        SHELF_ERROR_CODE_MAP.put(600022, "120008");
        SHELF_ERROR_CODE_MAP.put(600023, "500002");
        SHELF_ERROR_CODE_MAP.put(600024, "500002");
        SHELF_ERROR_CODE_MAP.put(600025, "500004");
        SHELF_ERROR_CODE_MAP.put(600026, "500004");
        // A raw 0 maps to "600001", so getErrorCode("p_shelf", 0) returns "600001". No shelf value
        // is "0", so a "0" result for p_shelf always means a missed lookup.
        SHELF_ERROR_CODE_MAP.put(0, "600001");
        // Negative raw codes are grouped too: -104 and -106 join 0 under "600001", while -1, -2,
        // -5 and several others below give "600003".
        SHELF_ERROR_CODE_MAP.put(-104, "600001");
        SHELF_ERROR_CODE_MAP.put(-106, "600001");
        SHELF_ERROR_CODE_MAP.put(600029, "600001");
        SHELF_ERROR_CODE_MAP.put(600030, "600001");
        SHELF_ERROR_CODE_MAP.put(600042, "600001");
        SHELF_ERROR_CODE_MAP.put(600043, "600001");
        SHELF_ERROR_CODE_MAP.put(600044, "600001");
        SHELF_ERROR_CODE_MAP.put(-8, "600002");
        SHELF_ERROR_CODE_MAP.put(600034, "600002");
        SHELF_ERROR_CODE_MAP.put(-1, "600003");
        SHELF_ERROR_CODE_MAP.put(-2, "600003");
        SHELF_ERROR_CODE_MAP.put(-5, "600003");
        SHELF_ERROR_CODE_MAP.put(-7, "600003");
        SHELF_ERROR_CODE_MAP.put(-14, "600003");
        SHELF_ERROR_CODE_MAP.put(-15, "600003");
        SHELF_ERROR_CODE_MAP.put(-16, "600003");
        SHELF_ERROR_CODE_MAP.put(-108, "600003");
        SHELF_ERROR_CODE_MAP.put(-103, "600003");
        SHELF_ERROR_CODE_MAP.put(-17, "600003");
        SHELF_ERROR_CODE_MAP.put(600032, "600003");
        SHELF_ERROR_CODE_MAP.put(600045, "600003");
        SHELF_ERROR_CODE_MAP.put(600046, "600004");
        SHELF_ERROR_CODE_MAP.put(600047, "600003");
        SHELF_ERROR_CODE_MAP.put(-3, "600004");
        SHELF_ERROR_CODE_MAP.put(-4, "600004");
        SHELF_ERROR_CODE_MAP.put(-101, "600004");
        SHELF_ERROR_CODE_MAP.put(-10, "600005");
        SHELF_ERROR_CODE_MAP.put(-9, "600005");
        SHELF_ERROR_CODE_MAP.put(600033, "600005");
        SHELF_ERROR_CODE_MAP.put(-12, "600006");
        SHELF_ERROR_CODE_MAP.put(-13, "600006");
        SHELF_ERROR_CODE_MAP.put(-6, "600007");
        SHELF_ERROR_CODE_MAP.put(-11, "600007");
        SHELF_ERROR_CODE_MAP.put(-105, "600007");
        SHELF_ERROR_CODE_MAP.put(-107, "600007");
        SHELF_ERROR_CODE_MAP.put(-102, "600008");
        SHELF_ERROR_CODE_MAP.put(600031, "600008");
        SHELF_ERROR_CODE_MAP.put(600035, "600009");
        // 600036 to 600039 all share "120002" with 600008, so the output alone cannot tell these
        // raw codes apart.
        SHELF_ERROR_CODE_MAP.put(600036, "120002");
        SHELF_ERROR_CODE_MAP.put(600037, "120002");
        SHELF_ERROR_CODE_MAP.put(600038, "120002");
        SHELF_ERROR_CODE_MAP.put(600039, "120002");
        SHELF_ERROR_CODE_MAP.put(600040, "600001");
        SHELF_ERROR_CODE_MAP.put(600041, "600001");
        SHELF_ERROR_CODE_MAP.put(600501, "120016");
        SHELF_ERROR_CODE_MAP.put(600502, "120012");
        SHELF_ERROR_CODE_MAP.put(600102, "120010");
        SHELF_ERROR_CODE_MAP.put(600103, "120010");
        SHELF_ERROR_CODE_MAP.put(600104, "120007");
        SHELF_ERROR_CODE_MAP.put(600105, "120010");
        SHELF_ERROR_CODE_MAP.put(600106, "120010");
        SHELF_ERROR_CODE_MAP.put(600107, "120011");
        SHELF_ERROR_CODE_MAP.put(600108, "120011");
        SHELF_ERROR_CODE_MAP.put(600109, "120012");
        SHELF_ERROR_CODE_MAP.put(600110, "120011");
        SHELF_ERROR_CODE_MAP.put(600111, "600001");
        SHELF_ERROR_CODE_MAP.put(600301, "120009");
        SHELF_ERROR_CODE_MAP.put(600302, "120014");
        SHELF_ERROR_CODE_MAP.put(600303, "120010");
        SHELF_ERROR_CODE_MAP.put(600304, "120015");
        SHELF_ERROR_CODE_MAP.put(600305, "120014");
        SHELF_ERROR_CODE_MAP.put(600306, "120015");
        SHELF_ERROR_CODE_MAP.put(600307, "120013");
        SHELF_ERROR_CODE_MAP.put(600308, "120012");
        SHELF_ERROR_CODE_MAP.put(600309, "120014");
        SHELF_ERROR_CODE_MAP.put(600310, "600001");
        SHELF_ERROR_CODE_MAP.put(600201, "120012");
        SHELF_ERROR_CODE_MAP.put(600202, "120012");
        SHELF_ERROR_CODE_MAP.put(600203, "120011");
        SHELF_ERROR_CODE_MAP.put(600401, "120012");
        SHELF_ERROR_CODE_MAP.put(600402, "120012");
        SHELF_ERROR_CODE_MAP.put(600403, "120014");
        SHELF_ERROR_CODE_MAP.put(600404, "120015");
        SHELF_ERROR_CODE_MAP.put(600405, "120013");

        // BLE entries mix 403xxx codes with small positive codes from 1 to 48. For example, 30, 33
        // and 35 all give "110002", the same output as 403313.
        LINK_BLE_ERROR_CODE_MAP.put(403329, "300001");
        LINK_BLE_ERROR_CODE_MAP.put(403106, "300003");
        LINK_BLE_ERROR_CODE_MAP.put(403112, "200004");
        LINK_BLE_ERROR_CODE_MAP.put(403307, "200001");
        LINK_BLE_ERROR_CODE_MAP.put(403113, "200004");
        LINK_BLE_ERROR_CODE_MAP.put(403335, "400003");
        LINK_BLE_ERROR_CODE_MAP.put(403334, "200004");
        LINK_BLE_ERROR_CODE_MAP.put(403332, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(403313, "110002");
        LINK_BLE_ERROR_CODE_MAP.put(403318, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(403331, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(403333, "300003");
        LINK_BLE_ERROR_CODE_MAP.put(403325, "200003");
        LINK_BLE_ERROR_CODE_MAP.put(403328, "900001");
        LINK_BLE_ERROR_CODE_MAP.put(1, "300001");
        LINK_BLE_ERROR_CODE_MAP.put(14, "110003");
        LINK_BLE_ERROR_CODE_MAP.put(16, "110004");
        LINK_BLE_ERROR_CODE_MAP.put(26, "400003");
        LINK_BLE_ERROR_CODE_MAP.put(30, "110002");
        LINK_BLE_ERROR_CODE_MAP.put(31, "500001");
        LINK_BLE_ERROR_CODE_MAP.put(32, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(33, "110002");
        LINK_BLE_ERROR_CODE_MAP.put(34, "400003");
        LINK_BLE_ERROR_CODE_MAP.put(35, "110002");
        LINK_BLE_ERROR_CODE_MAP.put(37, "400004");
        LINK_BLE_ERROR_CODE_MAP.put(42, "300002");
        LINK_BLE_ERROR_CODE_MAP.put(43, "500003");
        LINK_BLE_ERROR_CODE_MAP.put(44, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(46, "400002");
        LINK_BLE_ERROR_CODE_MAP.put(47, "110005");
        LINK_BLE_ERROR_CODE_MAP.put(48, "110006");
        // The four codes 403310, 403311, 403326 and 403322 share "200006", an output no other
        // table uses.
        LINK_BLE_ERROR_CODE_MAP.put(403310, "200006");
        LINK_BLE_ERROR_CODE_MAP.put(403311, "200006");
        LINK_BLE_ERROR_CODE_MAP.put(403326, "200006");
        LINK_BLE_ERROR_CODE_MAP.put(403322, "200006");

        // Several raw Wi-Fi codes share an output; for example, 500058 through 500065 all give
        // "131008".
        LINK_WIFI_ERROR_CODE_MAP.put(500046, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500047, "131001");
        LINK_WIFI_ERROR_CODE_MAP.put(500048, "131002");
        LINK_WIFI_ERROR_CODE_MAP.put(500049, "131003");
        LINK_WIFI_ERROR_CODE_MAP.put(500050, "131004");
        LINK_WIFI_ERROR_CODE_MAP.put(500051, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500052, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500053, "131001");
        LINK_WIFI_ERROR_CODE_MAP.put(500054, "131002");
        LINK_WIFI_ERROR_CODE_MAP.put(500055, "131003");
        LINK_WIFI_ERROR_CODE_MAP.put(500056, "131006");
        LINK_WIFI_ERROR_CODE_MAP.put(500057, "131007");
        LINK_WIFI_ERROR_CODE_MAP.put(500058, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500059, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500060, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500061, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500062, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500063, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500064, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500065, "131008");
        LINK_WIFI_ERROR_CODE_MAP.put(500066, "131014");
        LINK_WIFI_ERROR_CODE_MAP.put(500067, "131006");
        LINK_WIFI_ERROR_CODE_MAP.put(500068, "131009");
        LINK_WIFI_ERROR_CODE_MAP.put(500069, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500070, "131010");
        LINK_WIFI_ERROR_CODE_MAP.put(500071, "131011");
        LINK_WIFI_ERROR_CODE_MAP.put(500072, "131012");
        LINK_WIFI_ERROR_CODE_MAP.put(500073, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500074, "131006");
        LINK_WIFI_ERROR_CODE_MAP.put(500075, "131006");
        LINK_WIFI_ERROR_CODE_MAP.put(500076, "131007");
        LINK_WIFI_ERROR_CODE_MAP.put(500077, "131013");
        LINK_WIFI_ERROR_CODE_MAP.put(500078, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500079, "131015");
        LINK_WIFI_ERROR_CODE_MAP.put(500080, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500081, "131013");
        LINK_WIFI_ERROR_CODE_MAP.put(500082, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500083, "131014");
        LINK_WIFI_ERROR_CODE_MAP.put(500084, "131002");
        LINK_WIFI_ERROR_CODE_MAP.put(500085, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500086, "131011");
        LINK_WIFI_ERROR_CODE_MAP.put(500087, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500088, "131006");
        LINK_WIFI_ERROR_CODE_MAP.put(500089, "131017");
        LINK_WIFI_ERROR_CODE_MAP.put(500090, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500091, "131007");
        LINK_WIFI_ERROR_CODE_MAP.put(500092, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500093, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500094, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500095, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500096, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500097, "131003");
        LINK_WIFI_ERROR_CODE_MAP.put(500098, "131003");
        LINK_WIFI_ERROR_CODE_MAP.put(500099, "131013");
        LINK_WIFI_ERROR_CODE_MAP.put(500100, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500101, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500102, "131005");
        LINK_WIFI_ERROR_CODE_MAP.put(500103, "131016");
        LINK_WIFI_ERROR_CODE_MAP.put(500104, "131018");
        LINK_WIFI_ERROR_CODE_MAP.put(500105, "131019");
        LINK_WIFI_ERROR_CODE_MAP.put(500106, "131019");
        LINK_WIFI_ERROR_CODE_MAP.put(500107, "131020");
        LINK_WIFI_ERROR_CODE_MAP.put(500108, "131020");
        LINK_WIFI_ERROR_CODE_MAP.put(500109, "131021");
        LINK_WIFI_ERROR_CODE_MAP.put(500110, "131020");
        LINK_WIFI_ERROR_CODE_MAP.put(500112, "131018");
    }

    /**
     * Chooses the table by an exact, case-sensitive match on connectType, then looks up errorCode
     * in it. Trace: ("wifi", 500051) gives "131005". ("wifi", 500111) gives "0" because that key
     * is absent. ("mbblink", 500051) also gives "0", since only the Wi-Fi table holds 500xxx keys.
     * ("WIFI", 500051) falls to default and gives "0". A null connectType makes the string switch
     * throw NullPointerException before any lookup.
     */
    static public String getErrorCode(String connectType, int errorCode) {
        String uploadErrorCode = null;
        switch (connectType) {
            case "p_shelf":
                uploadErrorCode = SHELF_ERROR_CODE_MAP.get(errorCode);
                break;
            case "blelink":
                uploadErrorCode = LINK_BLE_ERROR_CODE_MAP.get(errorCode);
                break;
            case "wifi":
                uploadErrorCode = LINK_WIFI_ERROR_CODE_MAP.get(errorCode);
                break;
            case "mbblink":
                uploadErrorCode = MBB_ERROR_CODE_MAP.get(errorCode);
                break;
            // An unrecognised connect type leaves uploadErrorCode null, so the fallback below
            // applies.
            default:
                break;
        }
        // Map.get returns null for a missing key. Replacing that null with "0" means the method
        // never returns null, and callers see "0" for both a missing key and an unknown connect
        // type.
        if (uploadErrorCode == null) {
            uploadErrorCode = "0";
        }
        return uploadErrorCode;
    }
}
