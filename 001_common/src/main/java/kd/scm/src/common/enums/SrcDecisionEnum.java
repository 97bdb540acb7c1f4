/*
 * Maps contract-type codes to display names. The lookup scans the constants in declaration order
 * with item.code.equals(code), so a null code is simply unmatched rather than an error.
 */
package kd.scm.src.common.enums;

/**
 * 定标签约属性（contracttype）：编码即签约供应商数量
 */
public enum SrcDecisionEnum {

    /** 单方签约 */
    SINGLE("1", "单方签约"),
    /** 双方签约 */
    DOUBLE("2", "双方签约"),
    /** 三方签约 */
    TRIPLE("3", "三方签约");

    private final String code;
    private final String content;

    SrcDecisionEnum(String code, String content) {
        this.code = code;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    /**
     * 按编码取签约属性名称，未知编码返回空串
     */
    public static String getContentByCode(String code) {
        for (SrcDecisionEnum item : values()) {
            if (item.code.equals(code)) {
                return item.content;
            }
        }
        // An unmatched code such as "4" or null falls through to the empty string, the same result
        // as a missing one.
        return "";
    }
}
