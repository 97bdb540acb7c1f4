/*
 * Maps the three score-method codes to display names. getMessageByCode does a linear scan over
 * values() and returns the empty string when no code matches, null included. Callers therefore
 * cannot tell an unknown code from a missing one by the result.
 */
package kd.scm.src.common.enums;

/**
 * 计分方式（index.scoremethod，缺省1）：1 录入值按指标分值折算（值×分值/100），2 直接录入得分，3 类别权重按方案分值折算
 */
public enum SrcScoreMethodEnum {

    /** 值×指标分值/100 */
    PERCENT("1", "百分比折算"),
    /** 直接录入得分 */
    SCORE("2", "直接得分"),
    /** 类别权重/方案分值 */
    SCHEME("3", "按方案分值折算");

    private final String code;
    private final String message;

    SrcScoreMethodEnum(String code, String message) {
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
        for (SrcScoreMethodEnum item : values()) {
            if (item.code.equals(code)) {
                return item.message;
            }
        }
        return "";
    }
}
