/*
 * Fails the bill when any src_purlistf7 row under it has no quote currency. The rows are those
 * whose parentid equals the bill's primary key. The purlistseq and materialnane of each such row
 * are gathered into one message. When no row is flagged, success is set.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcNegotiateBillPurlistValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        long parentId = SrmCommonUtil.getPkValue(srcValidatorData.getBillObj());
        // The currency id is given the alias currency, which is the name the loop reads it by.
        String selectFields = "purlistseq,materialnane,currency.id currency";
        QFilter qfilters = new QFilter("parentid", "=", String.valueOf(parentId));
        DynamicObjectCollection purlists = QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject purlist : purlists) {
            String currency = purlist.getString("currency");
            // Both a null value and "0" count as no currency.
            if (currency == null || "0".equals(currency)) {
                // Each flagged row adds its seq, a space and its materialnane with no separator
                // between rows, so two rows read "1 A2 B".
                sb.append(purlist.getString("purlistseq"));
                sb.append(' ');
                sb.append(purlist.getString("materialnane"));
            }
        }
        if(sb.length() > 0){
            srcValidatorData.setSucced(false);
            // The gathered text fills the one placeholder of the localized message.
            srcValidatorData.setMessage(new StringBuilder(String.format(ResManager.loadKDString("报价币别不能为空：%1$s", "SrcNegotiateBillPurlistValidator_0", "scm-src-opplugin", new Object[0]),sb)).toString());
        }else{
            srcValidatorData.setSucced(true);
        }
    }
}
