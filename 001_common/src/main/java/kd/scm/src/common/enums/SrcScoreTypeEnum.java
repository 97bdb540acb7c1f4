/*
 * Maps online and offline scoring codes to display names. The code lookup compares each constant's
 * code with equals, so a null or unknown code such as "3" yields the empty string rather than an
 * exception.
 */
package kd.scm.src.common.enums;

/**
 * 评分类型（scoretype）：1 线上评分，2 线下评分（录入评估得分(线下)）
 */
public enum SrcScoreTypeEnum {

    /** 线上评分 */
    ONLINE("1", "线上评分"),
    /** 线下评分 */
    OFFLINE("2", "线下评分");

    private final String code;
    private final String message;

    SrcScoreTypeEnum(String code, String message) {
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
        for (SrcScoreTypeEnum item : values()) {
            if (item.code.equals(code)) {
                return item.message;
            }
        }
        return "";
    }
}
