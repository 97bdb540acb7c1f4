// Stand-in for the platform's operation host: runs the plug-ins registered under "<entity>.<operation>"
// (onPreparePropertys, onAddValidators, the validators, then the sibling library's ISrcValidators of the same
// key, with the form view when a form asks for the operation, beforeExecuteOperationTransaction, the built-in effect, afterExecuteOperationTransaction) and returns
// the result with the errors.
// Built-in effects: save stores; submit, audit, unaudit set billstatus B, C, A and store; delete removes.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.stub.Plugins;
import kd.bos.stub.Store;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

public class OperationServiceHelper {

    private static final Map<String, String> BILL_STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");

    /** Runs the operation on the objects, given as primary keys or as DynamicObjects. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        String key = entityName + "." + operationKey;
        List<AbstractOperationServicePlugIn> plugins = Plugins.instances(key, AbstractOperationServicePlugIn.class);
        return execute(operationKey, entityName, pksOrObjects, option, plugins, Plugins.instances(key, AbstractValidator.class),
                Plugins.instances(key, ISrcValidator.class));
    }

    /** Stand-in internals: the form view that asked for the running operation; its ISrcValidators get it. */
    private static final ThreadLocal<IFormView> FORM_VIEW = new ThreadLocal<>();

    /** Stand-in internals: the operation as a form view asks for it (the ISrcValidators get the view). */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pksOrObjects, OperateOption option, IFormView view) {
        FORM_VIEW.set(view);
        try {
            return executeOperate(operationKey, entityName, pksOrObjects, option);
        } finally {
            FORM_VIEW.remove();
        }
    }

    /** Stand-in internals: the operation with the given plug-ins and validators. */
    public static OperationResult execute(String operationKey, String entityName, Object[] pksOrObjects, OperateOption option,
            List<AbstractOperationServicePlugIn> plugins, List<AbstractValidator> validators, List<ISrcValidator> srcValidators) {
        OperationResult result = new OperationResult();
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (Object item : pksOrObjects) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : Store.find(entityName, item);
            if (obj == null) {
                result.getErrors().add(String.format(ResManager.loadKDString("数据不存在：%s", "OperationServiceHelper_0", "bos-stub"), item));
            } else {
                valid.add(new ExtendedDataEntity(obj));
            }
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        addValidators.getValidators().addAll(validators);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(result, option == null ? OperateOption.create() : option);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(addValidators);
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), operationKey);
            validator.validate();
            validator.getErrors().forEach((dataEntity, messages) -> {
                result.getErrors().addAll(messages);
                valid.remove(dataEntity);
            });
        }
        for (ExtendedDataEntity dataEntity : new ArrayList<>(valid)) {
            for (ISrcValidator validator : srcValidators) {
                SrcValidatorData data = SrcCommonValidatorHelper.validate(validator, dataEntity.getDataEntity(), entityName, operationKey, FORM_VIEW.get());
                if (!data.isSucced()) {
                    result.getErrors().add(data.getMessage() == null ? "" : data.getMessage());
                    valid.remove(dataEntity);
                }
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.getErrors().add(before.getCancelMessage() == null ? "" : before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] objs = before.getDataEntities();
        for (DynamicObject obj : objs) {
            if ("delete".equals(operationKey)) {
                Store.delete(entityName, obj.getPkValue());
            } else if ("save".equals(operationKey) || BILL_STATUS.containsKey(operationKey)) {
                if (BILL_STATUS.containsKey(operationKey)) {
                    obj.set("billstatus", BILL_STATUS.get(operationKey));
                }
                Store.save(obj);
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(objs, operationKey);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        return result;
    }
}
