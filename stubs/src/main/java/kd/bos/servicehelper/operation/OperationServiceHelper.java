// Stand-in for the platform: runs an operation (the operation host).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs the operation on the objects, given as primary keys or as DynamicObjects. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        throw new UnsupportedOperationException("the operation host is not written yet");
    }
}
