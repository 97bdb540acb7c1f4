// Stand-in for the sibling library: win rules (the number of a stored win rule; here the constant's name).
package kd.scm.pds.common.enums;

public enum WinRuleEnums {
    PACKAGE_AMOUNT_LOW, PACKAGE_AVERAGE_LOW;

    public String getValue() {
        return name();
    }
}
