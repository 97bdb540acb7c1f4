/*
 * Supplies the tender bill entity id and the supplier user and partner ids for a tender urge
 * message sent to suppliers. Both hooks are called by the SrcAbstractCommonSendMessage base class.
 */
package kd.scm.src.common.event;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 发送投标催办消息给供应商
 *
 */
public class SrcTenderUrgeMsgToSup extends SrcAbstractCommonSendMessage {

    private static final Log log = LogFactory.getLog(SrcTenderUrgeMsgToSup.class);

    @Override
    protected String getEntityId() {
        // 实体标识
        return "tnd_tenderbill";
    }

    /**
     * Fills the caller's two sets, adding the record's listed supplier users and its supplier's
     * business partner.
     */
    @Override
    protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        DynamicObjectCollection supUserDyns = obj.getDynamicObjectCollection("supplieruser");
        // An absent or empty user list adds no users, but the partner is still added below.
        if (supUserDyns != null && !supUserDyns.isEmpty()) {
            for (DynamicObject supUserDyn : supUserDyns) {
                long supUserId = supUserDyn.getDynamicObject("fbasedataid").getLong("id");
                specialSupUserIds.add(supUserId);
            }
        }
        // The supplier is resolved to its business partner whether or not any users were listed.
        bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(obj.getLong("supplier.id")));
    }

}
