// Stand-in for the sibling library: which outside supply-chain system is connected, from the stored
// srm_apiconfig objects (cloud XK or EAS, enable).
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiConfigUtil {

    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EAS");
    }

    private static boolean hasConfig(String cloud) {
        return QueryServiceHelper.exists("srm_apiconfig", new QFilter("cloud", "=", cloud).and("enable", "=", true).toArray());
    }
}
