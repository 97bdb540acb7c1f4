/*
 * Maps veto codes to yes/no labels: 1 means vetoed and 9 means not vetoed. No constant carries
 * code 0, so getMessageByCode returns the empty string for it, as it does for null or any other
 * unmatched code.
 */
package kd.scm.src.common.enums;

/**
 * 否决项（scorerveto）：1 否决；9 未否决（0 在载入评分时改为 9）
 */
public enum SrcVetoEnum {

    /** 否决 */
    VETO("1", "是"),
    /** 未否决 */
    NOVETO("9", "否");

    private final String code;
    private final String message;

    SrcVetoEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 按编码取名称，未知编码返回空串
     */
    public static String getMessageByCode(String code) {
        for (SrcVetoEnum item : values()) {
            if (item.code.equals(code)) {
                return item.message;
            }
        }
        return "";
    }
}
