// Stand-in for the sibling library: statuses of purchase-list rows (entrystatus), letters in the order a row goes through.
package kd.scm.pds.common.enums;

public enum ProjectStatusEnums {

    OPENED("C");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
