// Stand-in for the sibling library: scoring statuses of a score or evaluation task (bizstatus).
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {
    NOTSCORE("A", "未评分"), SCORING("B", "评分中"), SCORED("C", "评分完成");

    private final String value;
    private final String name;

    SrmScoreStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
