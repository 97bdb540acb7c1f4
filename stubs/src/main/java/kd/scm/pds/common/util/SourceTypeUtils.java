// Stand-in for the sibling library: the source types' operation keys (a constant's name in lower case).
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.pds.common.enums.SourceTypeEnums;

public class SourceTypeUtils {

    public static Set<String> getAllSourceTypeKey() {
        Set<String> keys = new LinkedHashSet<>();
        for (SourceTypeEnums type : SourceTypeEnums.values()) {
            keys.add(type.name().toLowerCase());
        }
        return keys;
    }
}
