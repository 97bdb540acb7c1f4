/*
 * Maps each flow-bill business status to the single-letter code stored in bizstatus; getVal
 * returns that code, and the codes skip D.
 */
package kd.scm.src.common.enums;

/**
 * 流程单据业务状态（bizstatus）
 */
public enum SrcBizStatusEnum {

    /** 未开始 */
    NOTSTART("A"),
    /** 进行中 */
    PROCESSING("B"),
    /** 已处理 */
    HANDLED("C"),
    /** 已终止 */
    ENDED("E");

    private final String val;

    SrcBizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
