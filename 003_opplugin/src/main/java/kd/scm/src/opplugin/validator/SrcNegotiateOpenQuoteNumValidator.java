/*
 * Checks whether enough suppliers have quoted in the bill's current round. The bill's quotenum
 * sets the rule. The code counts the tnd_quotebill rows for the same project and turns, and how
 * many of them have the audit status. verifyFinishNum turns the rule and the two counts into a
 * message. A non-empty message fails the context. An empty or "0" rule, or no quote bills at all,
 * returns without changing the context.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 判断报价供应商数是否满足最低供应商数要求
 * 
 */
public class SrcNegotiateOpenQuoteNumValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        // A null quotenum is read as "", so it takes the early return below.
        String passType = PdsCommonUtils.object2String(negBillObj.get("quotenum"), "");
        if (passType.equals("") || passType.equals("0")) {
            return;
        }
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project")));
        qfilters.and("turns", "=", negBillObj.getString("turns"));
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_quotebill", "billstatus", qfilters.toArray());
        if (null == rows || rows.size() == 0) {
            return;
        }
        // Only quote bills whose status equals BillStatusEnum.AUDIT's value count as finished;
        // every queried row counts toward the total.
        int finishNum =(int)rows.stream().filter(e->e.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())).count();
        StringBuilder sb = verifyFinishNum(passType, finishNum, rows.size());
        if (sb.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(sb.toString());
        }
    }

    /**
     * 判断已报价的供应商数是否满足供应商要求
     * 
     * @param passType 条件类型
     * @param finishNum 已报价供应商数
     * @param allNum 供应商总数
     */
    private StringBuilder verifyFinishNum(String passType, int finishNum, int allNum) {
        StringBuilder sb = new StringBuilder();
        switch (passType) {
            case "1":
                if (finishNum == 0) {
                    sb.append(buildMessage(finishNum, 1));
                }
                break;
            case "2":
                if (finishNum < PdsCommonUtils.getMoreThanHalfCount(allNum)) {
                    sb.append(buildMessage(finishNum, PdsCommonUtils.getMoreThanHalfCount(allNum)));
                }
                break;
            case "3":
                if (finishNum < allNum) {
                    sb.append(buildMessage(finishNum, allNum));
                }
                break;
            default:
                break;
        }
        return sb;
    }

    /**
     * The second value filled in is the required minimum for the rule, which is not always the
     * total number of suppliers.
     */
    private StringBuilder buildMessage(int finishNum, int allNum) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("当前已报价供应商数为(%1$s), 不符合最低要求(%2$s)", "SrcNegotiateOpenQuoteNumValidator_0", "scm-src-opplugin", new Object[0]), finishNum, allNum));
        return sb;
    }

}
