/*
 * Maps index-property codes to display names, and NUMBER is the only raw-value code.
 * getMessageByCode walks values() in order; a null or unmatched code such as "3" yields the empty
 * string instead of throwing.
 */
package kd.scm.src.common.enums;

/**
 * 指标属性（index.property）：1 数值，录入原始值；其他为选项，录入得分值
 */
public enum SrcPropertyEnum {

    /** 数值 */
    NUMBER("1", "数值"),
    /** 选项 */
    OPTION("2", "选项");

    private final String code;
    private final String message;

    SrcPropertyEnum(String code, String message) {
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
        for (SrcPropertyEnum item : values()) {
            if (item.code.equals(code)) {
                return item.message;
            }
        }
        return "";
    }
}
