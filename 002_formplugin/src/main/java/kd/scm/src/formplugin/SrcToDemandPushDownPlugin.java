/*
 * Runs after a conversion into src_demand bills and copies attachments from the source onto each
 * target. Bill-level attachments come from the source src_apply bills. The entry attachment
 * purlistentry_fj comes from the src_detail row that each demand row was built from.
 */
package kd.scm.src.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 申请下推需求上附件处理
 */
public class SrcToDemandPushDownPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs evt) {
        ExtendedDataEntitySet entitySet = evt.getTargetExtDataEntitySet();
        // Only targets of type src_demand are handled; any other target entities are left
        // unchanged.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("src_demand");
        for (int i = 0; i < entitys.length ; i++) {
            ExtendedDataEntity entity = entitys[i];
            //目标单据
            DynamicObject demandObj = entity.getDataEntity();
            //设置下推默认值(附件)
            setPushDefaultValue(demandObj);
        }
    }

    /**
     * Copies attachments onto one demand bill, with bill-level attachments first and then
     * entry-level ones.
     */
    private void setPushDefaultValue(DynamicObject demandObj) {
        DynamicObjectCollection rows=demandObj.getDynamicObjectCollection("entryentity");
        // An empty entry means there is nothing to link back to, so no query is run.
        if (null == rows || rows.size() == 0) {
            return;
        }
        //来源单据
        Set<String> srcBillIds = rows
                .stream()
                .map(e -> e.getString("srcbillid"))
                .collect(Collectors.toSet());
        //来源单据明细
        Set<Long> srcEntryIds = rows
                .stream()
                .map(e -> e.getLong("srcentryid"))
                .collect(Collectors.toSet());
        // The source detail rows are loaded by the entry ids gathered above; using sets means each
        // id is queried once even when rows repeat.
        String selectFields = DynamicObjectUtil.getSelectfields("src_detail", false);
        QFilter[] filters={
                new QFilter("id","in",srcEntryIds)
        };
        DynamicObject[] applyRows=BusinessDataServiceHelper.load("src_detail", selectFields, filters);
        // Rows are keyed by the string form of their id so that they match each demand row's
        // srcentryid read as a string.
        Map<String, List<DynamicObject>> applyMap = Arrays.asList(applyRows)
                .stream()
                .collect(Collectors.groupingBy(e -> e.getString("id")));
        //设置单据附件
        AttachmentUtils.cloneAttachments("src_apply", srcBillIds, "src_demand", demandObj, null);
        // The source bills' attachments are cloned onto the demand bill above, and then each row
        // is matched to its source detail.
        for (DynamicObject row : rows) {
            String srcentryId = row.getString("srcentryid");
            List<DynamicObject> applyObjs = applyMap.get(srcentryId);
            // A row whose source detail was not found keeps the purlistentry_fj value it had after
            // conversion.
            if (null != applyObjs && applyObjs.size() > 0) {
                //设置单据条目附件
                row.set("purlistentry_fj",
                        PdsCommonUtils.cloneAttachment(applyObjs.get(0),
                                "purlistentry_fj"));
            }
        }
    }
}
