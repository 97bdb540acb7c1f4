// Stand-in for the platform: a validator of an operation; errors it adds keep their objects out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** Stand-in internals: the operation host hands over the objects and the operation. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** Stand-in internals: the errors added, by object. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
