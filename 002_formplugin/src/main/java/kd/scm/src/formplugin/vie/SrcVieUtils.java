/*
 * Decides whether bidding may start for a project by checking two conditions in order and
 * returning the first failure as a localized message. When both conditions pass it returns the
 * marker string succed, which callers compare against.
 */
package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价的校验
 */
public class SrcVieUtils {

    /**
     * 能否启动竞价：竞价单已审查(待启动)且有供应商的报价单；可以时返回 succed，否则返回原因
     */
    public static String verifyBidStart(long projectId) {
        DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(projectId);
        // A project with no bidding bill gets the same message as a bill in any status other than
        // examined.
        if (null == vieBillObj || !BidStatusEnum.BEENEXAMINED.getVal().equals(vieBillObj.getString("bidstatus"))) {
            return ResManager.loadKDString("竞价单不是待启动状态，不能启动竞价。", "SrcVieUtils_0", "scm-src-formplugin", new Object[0]);
        }
        // Any quotation bill of the project satisfies this check; its supplier and status are not
        // looked at.
        if (!QueryServiceHelper.exists("tnd_quotebill", new QFilter("project", "=", projectId).toArray())) {
            return ResManager.loadKDString("没有参与竞价的供应商，不能启动竞价。", "SrcVieUtils_1", "scm-src-formplugin", new Object[0]);
        }
        return "succed";
    }
}
