// Stand-in for the platform: base of operation plug-ins; the operation host calls the hooks in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;
    private OperateOption option;

    /** Stand-in internals: the operation host hands over the result and the options. */
    public void initialize(OperationResult operationResult, OperateOption option) {
        this.operationResult = operationResult;
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
