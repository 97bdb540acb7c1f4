// Stand-in for the sibling library: the letter types sent to suppliers after a decision, by result value
// (the purchase-list result: 1 win, 2 backup, 3 lose, 5 cultivate, 6 not recommended).
package kd.scm.pds.common.enums;

public enum PdsLettersTypeEnum {
    WIN("1", "中标"), BACKUP("2", "备选"), LOSE("3", "未中标"), CULTIVATE("5", "培养"), NOTRECOMMEND("6", "不推荐");

    private final String val;
    private final String name;

    PdsLettersTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PdsLettersTypeEnum fromVal(String val) {
        for (PdsLettersTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
