// Stand-in for the sibling library: result codes of a check.
package kd.scm.pds.common.enums;

public enum ResultEnums {
    SUCCESS("success"), FAIL("fail");

    private final String code;

    ResultEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
