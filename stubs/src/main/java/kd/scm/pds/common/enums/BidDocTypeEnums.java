// Stand-in for the sibling library: types of bid documents (packfiletype) and their names.
package kd.scm.pds.common.enums;

public enum BidDocTypeEnums {
    ENROLL_DOC("1", "报名文件"), APT_DOC("2", "资审文件"), QUOTE_DOC("3", "报价文件"), BIZ_DOC("4", "商务文件");

    private final String value;
    private final String name;

    BidDocTypeEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the type with this value; an unknown value is its own name. */
    public static String getBidDocTypeName(String value) {
        for (BidDocTypeEnums type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return value;
    }
}
