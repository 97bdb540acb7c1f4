// Stand-in for the sibling library: statuses of purchase-list rows (entrystatus), letters in the order a row goes through.
package kd.scm.pds.common.enums;

public enum ProjectStatusEnums {

    TOQUOTE("A"), QUOTED("B"), OPENED("C"), DECIDED("D"), SIGNED("E"), CLOSED("F"), INVALID("G"), DISCARDED("H"),
    TERMINATED("I");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
