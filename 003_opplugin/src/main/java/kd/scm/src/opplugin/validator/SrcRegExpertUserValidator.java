/*
 * Stops registration of an expert whose phone number or ID card number already belongs to a
 * platform user. validate reads both values from the bill and queries bos_user for a match on the
 * phone first, then on the ID number. It reports only the first conflict found.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcRegExpertUserValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Names the bill fields that must be loaded before validate runs; the capacity of 8 only sizes
     * the set.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("telephone");
        propertys.add("idnumber");
        propertys.add("name");
        propertys.add("email");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        String phone = validatorData.getBillObj().getString("telephone");
        String email = validatorData.getBillObj().getString("email");
        if (validPhone(phone, email)) {
            validatorData.setMessage(ResManager.loadKDString("该手机号已存在于系统。", "SrcRegExpertUserValidator_0", "scm-src-opplugin"));
            validatorData.setSucced(false);
            // Returning here keeps the ID number query from running once the phone has already
            // failed.
            return;
        }
        String idNumber = validatorData.getBillObj().getString("idnumber");
        if (validIdNumber(idNumber)) {
            validatorData.setMessage(ResManager.loadKDString("该身份证号已存在于系统。", "SrcRegExpertUserValidator_1", "scm-src-opplugin"));
            validatorData.setSucced(false);
            return;
        }
    }

    /**
     * Returns true when any bos_user record has this phone, so true means the value is taken and
     * validation fails.
     */
    public boolean validPhone(String phone, String email) {
        QFilter qFilter = new QFilter("phone", "=", phone);
        boolean isExists = QueryServiceHelper.exists("bos_user", qFilter.toArray());
        if (isExists) {
            return true;
        }
        return false;
    }

    /**
     * Same rule for the idcard field: true means some user already holds this ID number.
     */
    public boolean validIdNumber(String idNumber) {
        QFilter qFilter = new QFilter("idcard", "=", idNumber);
        boolean isExists = QueryServiceHelper.exists("bos_user", qFilter.toArray());
        if (isExists) {
            return true;
        }
        return false;
    }

}
