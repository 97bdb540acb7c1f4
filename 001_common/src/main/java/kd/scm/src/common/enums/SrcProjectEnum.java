/*
 * Maps the two sourcing bill statuses, staging and audited, to the codes stored in billstatus.
 */
package kd.scm.src.common.enums;

/**
 * 寻源单据状态（billstatus）
 */
public enum SrcProjectEnum {

    /** 暂存 */
    STAGING("A"),
    /** 已审核 */
    AUDIT("C");

    private final String code;

    SrcProjectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
