// Stand-in for the sibling library: results of a purchase-list row (result, sysresult).
package kd.scm.pds.common.enums;

public enum ResultStatusEnums {

    WIN("1"), LOSE("3"), NOTRECOMMEND("4");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
