/*
 * Maps each bidding result to a string code and a label loaded through a MultiLangEnumBridge, and
 * converts between code, label and constant by linear scans over values(). The String helpers
 * return an empty string on no match, while fromVal and fromName return UN_KNOW instead.
 */
package kd.scm.src.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;

public enum SrcPurListResultEnum {
    WIN(new MultiLangEnumBridge("中标", "SrcPurListResultEnum_0", "scm-src-common"), "1"),
    BACKUP(new MultiLangEnumBridge("备选", "SrcPurListResultEnum_1", "scm-src-common"), "2"),
    FAIL(new MultiLangEnumBridge("未中标", "SrcPurListResultEnum_2", "scm-src-common"), "3"),
    CULTIVATE(new MultiLangEnumBridge("培养", "SrcPurListResultEnum_3", "scm-src-common"), "5"),
    /**
     * UN_KNOW carries code "-1" and is also the fallback of fromVal and fromName, so fromVal("-1")
     * and fromVal("4") both yield it; codes 4 and 8 belong to no constant.
     */
    UN_KNOW(new MultiLangEnumBridge("未定义", "SrcPurListResultEnum_4", "scm-src-common"), "-1"),
    DISCARD(new MultiLangEnumBridge("流标", "SrcPurListResultEnum_8", "scm-src-common"), "0"),
    NOTRECOMMEND(new MultiLangEnumBridge("不推荐", "SrcPurListResultEnum_5", "scm-src-common"), "6"),
    QUALIFIED(new MultiLangEnumBridge("资审不合格", "SrcPurListResultEnum_7", "scm-src-common"), "7"),
    PREWIN(new MultiLangEnumBridge("预中标", "SrcPurListResultEnum_6", "scm-src-common"), "9");

    private MultiLangEnumBridge bridge;

    private String value;

    private SrcPurListResultEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 根据value取name
     * @param value
     * @return
     */
    public static String getNameByValue(String value) {
        SrcPurListResultEnum[] srcPurListResultEnums = SrcPurListResultEnum.values();
        for (SrcPurListResultEnum srcPurListResultEnum : srcPurListResultEnums) {
            // A null value is tolerated: getValue() is never null here, so equals(null) is false
            // and the scan falls through to "". Example: "3" gives FAIL's label, "4" gives "".
            if (srcPurListResultEnum.getValue().equals(value)) {
                return srcPurListResultEnum.getName();
            }
        }
        return "";
    }

    /**
     * 根据name取value
     * @param name
     * @return
     */
    public static String getValueByName(String name) {
        SrcPurListResultEnum[] srcPurListResultEnums = SrcPurListResultEnum.values();
        for (SrcPurListResultEnum srcPurListResultEnum : srcPurListResultEnums) {
            // Matches against the label text loaded at call time, so a name must equal exactly
            // what getName returns now.
            if (srcPurListResultEnum.getName().equals(name)) {
                return srcPurListResultEnum.getValue();
            }
        }
        return "";
    }

    public static SrcPurListResultEnum fromVal(String val) {
        // val.equals is called on the argument, so a null val throws NullPointerException rather
        // than returning UN_KNOW.
        for (SrcPurListResultEnum status : SrcPurListResultEnum.values())
            if (val.equals(status.getValue()))
                return status;
        return UN_KNOW;
    }

    public static SrcPurListResultEnum fromName(String name) {
        // Same null precondition as fromVal; the argument is compared with each label as loaded
        // through the bridge.
        for (SrcPurListResultEnum status : SrcPurListResultEnum.values())
            if (name.equals(status.getName()))
                return status;
        return UN_KNOW;
    }
}
