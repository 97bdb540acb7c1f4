// Stand-in for the sibling library: statuses of a scoring setting row (entrystatus): A not started, B processing, E ended.
package kd.scm.pds.common.enums;

public enum ProcessStatusEnums {

    PROCESSING("B"), TERMINATED("E");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
