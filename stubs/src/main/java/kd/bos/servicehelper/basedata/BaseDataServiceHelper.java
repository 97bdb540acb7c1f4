// Stand-in for the platform: which base data an organisation may use; here the records it created
// (createorg), the plainest form of the platform's control strategies.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }
}
