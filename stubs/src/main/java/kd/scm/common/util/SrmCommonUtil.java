// Stand-in for the sibling library: common helpers (primary key of an object or id).
package kd.scm.common.util;

import kd.bos.stub.Values;

public class SrmCommonUtil {

    /** The id of a DynamicObject, or the given id as a long; null gives 0. */
    public static long getPkValue(Object obj) {
        return Values.toLong(obj);
    }
}
