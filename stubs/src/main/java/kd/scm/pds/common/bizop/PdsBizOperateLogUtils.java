// Stand-in for the sibling library: the business operation log; each record is stored as a
// pds_bizoperatelog object holding the given fields (project, billid, entitykey, opkey, optype, reason).
package kd.scm.pds.common.bizop;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PdsBizOperateLogUtils {

    public static void recordBizOpLog(Map<String, Object> paramMap) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("pds_bizoperatelog");
        paramMap.forEach(logObj::set);
        SaveServiceHelper.save(new DynamicObject[] {logObj});
    }
}
