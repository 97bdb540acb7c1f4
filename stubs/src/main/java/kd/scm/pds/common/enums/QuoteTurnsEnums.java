// Stand-in for the sibling library: quotation turns (turns); NEGOTIATE00 is the first quotation.
package kd.scm.pds.common.enums;

public enum QuoteTurnsEnums {

    NEGOTIATE00("00");

    private final String value;

    QuoteTurnsEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
