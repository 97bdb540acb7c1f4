/*
 * Runs checks only for the submit operation. Each entity with no entryentity row whose result is
 * "1" gets an error and moves on to the next entity. Any other operate key adds no error.
 */
package kd.scm.src.opplugin.validator;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>列表提交时，表单校验器</p>
 *
 *
 */
public class SrcListComNetSubValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the "submit" key runs the loop; every other key falls to default with no checks.
        switch (operateKey){
            case "submit":
                for(ExtendedDataEntity extendedDataEntity : dataEntities){
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    Boolean checkNumWinSupplier = checkNumWinSupplier(dataEntity);
                    if(!checkNumWinSupplier){
                        addErrorMessage(extendedDataEntity,ResManager.loadKDString("至少有一个中标供应商","SrcListComNetSubValidator_0","scm-src-opplugin",new Object[0]));
                        // An entity with no winning supplier is flagged; the later entities of the
                        // batch are still checked.
                        continue;
                    }
                    Boolean numisEmpty = numisEmpty(dataEntity);
                    if(numisEmpty){}
                }
                break;
            default:
                break;
        }
    }
    /**
     * Counts the rows whose result string equals "1". A count of zero, which includes an empty
     * entry, gives FALSE.
     */
    private Boolean checkNumWinSupplier(DynamicObject dataEntity){
        Boolean flag = Boolean.TRUE;

        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        long count = entryEntity.stream()
                .filter(e -> StringUtils.equals(e.getString("result"),"1")).count();
        if(count == 0){
            flag = Boolean.FALSE;
        }
        return flag;
    }
    /**
     * Returns true at the first row with result "1" whose orderratio is zero. Rows with any other
     * result are skipped. compareTo ignores scale, so 0.00 counts as zero.
     */
    private Boolean numisEmpty(DynamicObject dataEntity){
        boolean flag = false;
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for(DynamicObject entity : entryEntity){
            if("1".equals(entity.getString("result"))){
                if(entity.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) == 0){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
}
