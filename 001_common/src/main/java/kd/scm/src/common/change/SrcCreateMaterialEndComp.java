/*
 * Builds and saves a material termination document for the purchase-list ids passed in the
 * context. process calls initValueMap first, then creates the document through SrcBidChangeUtil,
 * fills it in setCompValue, and saves it. setCompValue adds one entry row per purchase-list id,
 * holding the project's executed count for that line. When an extension parameter enables
 * re-sourcing after termination, each row also gets sourcing fields copied from the project and
 * the purchase-list record.
 */
package kd.scm.src.common.change;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 物料终止
 */
public class SrcCreateMaterialEndComp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 1.初始化准备
        this.initValueMap(context);
        // 2.创建物料终止单
        DynamicObject compObj = SrcBidChangeUtil.createBidChangeComp(context);
        // 3.赋值终止单
        this.setCompValue(context, compObj);
        PdsCommonUtils.saveDynamicObjects(compObj);
    }

    /**
     * process calls this empty hook before creating the document. It does nothing here, so it can
     * be overridden to prepare values.
     */
    public void initValueMap(ExtPluginContext context) {
    }

    /**
     * 3.赋值终止单
     */
    public void setCompValue(ExtPluginContext context, DynamicObject compObj) {
        // The scheme is set before the purchase-list check. With no ids, the document is still
        // linked to the bill and is saved with no entry rows.
        compObj.set("scheme", context.getBillId());

        @SuppressWarnings("unchecked")
        List<Long> purlistIds = (List<Long>)context.getParamMap().get("purlist");
        if (null == purlistIds || purlistIds.size() == 0) {
            return;
        }
        // This number selects which pds_extfilter entry supplies the isResourceAfterPurlistEnd
        // flag, which decides whether rows are marked for re-sourcing.
        String number =
            PdsCommonUtils.object2String(context.getParamMap().get("number"), "src_materialend_filter");
        boolean isResource = PdsCommonUtils.object2Boolean(ExtParameterUtils
            .getExtParameterValueByNumber("pds_extfilter", number, "isResourceAfterPurlistEnd", false));
        // 项目下已执行数量
        Map<Long, Integer> countMap =
            PdsPurlistUtils.getValidPurilstCount(context.getProjectId(), PdsCommonUtils.buildSet(new String[] {
                ProjectStatusEnums.QUOTED.getValue(), ProjectStatusEnums.OPENED.getValue(),
                ProjectStatusEnums.CLOSED.getValue(), ProjectStatusEnums.DECIDED.getValue(),
                ProjectStatusEnums.SIGNED.getValue()}));

        Map<Long, DynamicObject> purlistMap = null;
        if (isResource) {
            QFilter purlistFilter = new QFilter("id", "in", purlistIds);
            DynamicObjectCollection purlistRows =
                QueryServiceHelper.query("src_purlistf7", "id,unit.id,qty", purlistFilter.toArray());
            // The rows are grouped by id and only the first row of each group is kept. This gives
            // one record per purchase-list id, even if the query returns duplicates.
            purlistMap = purlistRows.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id"),
                    Collectors.collectingAndThen(Collectors.toList(), value -> {
                        return value.get(0);
                    })));
        }
        if (null == purlistMap) {
            // When re-sourcing is off, an empty map replaces the null. The map is read only inside
            // the isResource branch.
            purlistMap = Collections.emptyMap();
        }
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        for (long purlistId : purlistIds) {
            DynamicObject row = rows.addNew();
            row.set("purlist", purlistId);
            row.set("count", countMap.get(purlistId));
            // Re-sourced rows take the sourcing type and bid name from the project. Unit and
            // quantity are copied only when the purchase-list record was found, otherwise those
            // fields stay unset. Rows that are not re-sourced get issource "0".
            if (isResource) {
                row.set("issource", "1");
                row.set("srctype", context.getProjectObj().getLong("srctype.id"));
                row.set("bidname", context.getProjectObj().getString("bidname"));
                DynamicObject purlistObj = purlistMap.get(purlistId);
                if (null != purlistObj) {
                    row.set("unit", purlistObj.getLong("unit.id"));
                    row.set("qty", purlistObj.getBigDecimal("qty"));
                }
            } else {
                row.set("issource", "0");
            }
        }
    }

}
