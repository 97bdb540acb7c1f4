package kd.scm.src.common.contract;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 寻源合同的公共方法
 */
public class SrcContractUtils {

    /**
     * 项目下是否有合同已下推（合同 src_contract 的 project 为该项目、ispush 为是）
     *
     * @param projectObj 寻源项目
     * @return 有已下推的合同时返回提示信息，否则返回null
     */
    public static String contractHasPush(DynamicObject projectObj) {
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
        qfilter.and("ispush", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contract", "billno", qfilter.toArray());
        if (rows.isEmpty()) {
            return null;
        }
        String billNos = rows.stream().map(row -> row.getString("billno")).collect(Collectors.joining("、"));
        return String.format(ResManager.loadKDString("项目下的合同(%1$s)已下推，不允许终止或废标。", "SrcContractUtils_0",
                "scm-src-common"), billNos);
    }
}
