/*
 * Helpers for procurement demand scenes. After a push operation, the scenes named in the result
 * map are marked "B" with their project bill number, and on success the project list filtered by
 * sourcing type can open. A scene's status update also writes the project id onto the `src_detail`
 * and `src_demandf7two` records its `decisionitem` rows point to. Saving the detail records
 * happens inside the two item helpers, before the scene itself is saved. The remaining methods sum
 * amounts over a scene's items and collect category ids for filters and for deleted rows.
 */
package kd.scm.src.common.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SourceTypeUtils;

/**
 * 采购需求辅助类
 */
public class SrcDemandUtils {

    public static void afterPushOperation(final AfterDoOperationEventArgs args, final IFormView view) {
        // The result arrives as a string map in the interaction context's custom show parameter,
        // with keys `title`, `message`, `succed` and `sceneIds`.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        InteractionContext interactionContext = args.getOperationResult().getInteractionContext();
        if (interactionContext == null) {
            return;
        }
        Map<String, String> resutlMap = (Map<String, String>) interactionContext.getCustShowParameter();
        if (resutlMap == null || resutlMap.size() == 0) {
            return;
        }
        String title = resutlMap.get("title");
        String message = resutlMap.get("message");
        // A missing or non-"true" `succed` counts as failure: the message is shown, and no scene
        // is updated.
        if (!Boolean.parseBoolean(resutlMap.get("succed"))) {
            view.showMessage(title, message, MessageTypes.Default);
            return;
        }
        Object sceneObj = resutlMap.get("sceneIds");
        if (Objects.nonNull(sceneObj)) {
            Map<String, String> sceneMap = new HashMap<>(8);
            try {
                // `sceneIds` is JSON mapping scene id to project bill number. An `IOException`
                // leaves the map empty, so no scene is updated.
                sceneMap = (Map<String, String>) JSONUtils.cast(String.valueOf(sceneObj), Map.class);
            } catch (IOException e) {
            }
            if (!CollectionUtils.isEmpty(sceneMap)) {
                sceneMap.forEach((key, value) -> {
                    //将场景方案单状态更新为B，并记录立项单号
                    updateSceneStatus(key, value, "B");
                });

            }
        }

        Map<String, Object> paramMap = new HashMap<>(1);
        // The result text is passed to the opened list as the `message` parameter.
        paramMap.put("message", title + "：" + message);

        Set<String> sourceTypeSet = SourceTypeUtils.getAllSourceTypeKey();

        //操作为寻源方式时，跳转到对应寻源方式的寻源项目列表
        if (sourceTypeSet.contains(opKey)) {
            // Only operations whose key is a sourcing type open the list. The key is upper-cased
            // to find the type number the list is filtered by.
            OpenFormUtils.openListPage(view, "src_project", ShowType.MainNewTabPage, paramMap, setProjectListFilter(SourceTypeEnums.getValue(opKey.toUpperCase())), null);
        }

    }

    private static QFilter setProjectListFilter(final String sourceType) {
        return new QFilter("sourcetype.number", "=", sourceType);
    }


    /**
     * 清除场景方案单的立项信息并更新状态
     *
     * @param sceneIds
     * @param status
     */
    public static void updateSceneStatus(Object[] sceneIds, String status) {
        // Resets each scene to `status`, clears its project link, and sets the project to 0 on its
        // detail and demand records. The scenes are then saved together.
        DynamicObject[] sceneObjs = BusinessDataServiceHelper.load(sceneIds, EntityMetadataCache.getDataEntityType("src_demandscene"));
        for (DynamicObject sceneObj : sceneObjs) {
            sceneObj.set("scenestatus", status);
            sceneObj.set("projectno", null);
            sceneObj.set("project", 0);
            //清除对应明细的立项信息
            updateApplyItemStatus(sceneObj, 0);
            updateDemandItemStatus(sceneObj, 0);
        }
        SaveServiceHelper.save(sceneObjs);
    }

    /**
     * 转立项以后更新
     *
     * @param sceneId
     * @param status
     * @param billNo
     */
    public static void updateSceneStatus(String sceneId, String billNo, String status) {
        // The argument order is scene id, bill number, status. The id must parse as a long, and
        // the project id is looked up from `billNo`.
        DynamicObject sceneObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(sceneId)), "src_demandscene");
        sceneObj.set("scenestatus", status);
        sceneObj.set("projectno", billNo);
        long projectId = PdsCommonUtils.getProjectIdByProjectNo(billNo);
        sceneObj.set("project", projectId);
        //更新对应明细的立项信息
        updateApplyItemStatus(sceneObj, projectId);
        updateDemandItemStatus(sceneObj, projectId);
        SaveServiceHelper.save(new DynamicObject[]{sceneObj});
    }

    /**
     * 更新申请单明细状态
     *
     * @param sceneObj
     * @param projectId
     */
    public static void updateApplyItemStatus(DynamicObject sceneObj, long projectId) {
        // Each `decisionitem` row refers to a demand record whose `srcentryid` is the `src_detail`
        // id.
        DynamicObjectCollection rows = sceneObj.getDynamicObjectCollection("decisionitem");
        if (rows.size() == 0) {
            return;
        }

        Set<Long> srcentryIds = new HashSet<>();
        for (DynamicObject row : rows) {
            String srcEntryIdStr = row.getString("fbasedataid.srcentryid");
            //寻源分录id
            try {
                // An id that does not parse is logged and skipped, so the other rows are still
                // updated.
                Long srcEntryId = Long.valueOf(srcEntryIdStr);
                srcentryIds.add(srcEntryId);
            } catch (Exception e) {
                BizLog.log("updateApplyItemStatus tranferexception:" + e.getMessage());
            }
        }
        QFilter qfilter = new QFilter("id", "in", srcentryIds);
        // Loads only the `project` field, and the records are saved with just that field changed.
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_detail", "project", qfilter.toArray());
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("project", projectId);
        }
        PdsCommonUtils.saveDynamicObjects(objs);
    }

    /**
     * 更新需求明细状态
     *
     * @param sceneObj
     * @param projectId
     */
    public static void updateDemandItemStatus(DynamicObject sceneObj, long projectId) {
        DynamicObjectCollection rows = sceneObj.getDynamicObjectCollection("decisionitem");
        if (rows.size() == 0) {
            return;
        }
        // Collects the referenced demand ids. A duplicated id collapses to one.
        Set<Long> ids = rows.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", ids);
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_demandf7two", "project", qfilter.toArray());
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("project", projectId);
        }
        PdsCommonUtils.saveDynamicObjects(objs);
    }

    /**
     * sumSceneAmount
     * 计算场景方案单金额合计
     *
     * @param items
     */
    public static BigDecimal sumSceneAmount(DynamicObjectCollection items, String properties) {
        // Adds the named decimal property over every referenced demand record.
        return items.stream().map(col -> col.getDynamicObject("fbasedataid"))
                .map(dataObj -> dataObj.getBigDecimal(properties))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Uses preloaded records keyed by demand id instead of the item references. Items missing from
     * the map add nothing. For example, amounts 10 and 20, with one id unmapped, give 30.
     */
    public static BigDecimal sumSceneAmountByDb(final DynamicObject sceneObj, final String properties,
                                                Map<Long, DynamicObject> materialMap) {
        DynamicObjectCollection items = sceneObj.getDynamicObjectCollection("decisionitem");
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            DynamicObject obj = materialMap.get(item.getLong("fbasedataid.id"));
            if (Objects.nonNull(obj))
                sumAmount = sumAmount.add(obj.getBigDecimal(properties));
        }
        return sumAmount;
    }


    public static Object[] getCategoryIds(final DynamicObjectCollection items) {
        // Distinct category ids of the referenced demands. Items without a demand or a category
        // are skipped.
        return items.stream().map(col -> Optional.ofNullable(col.getDynamicObject("fbasedataid")).map(dataObj -> dataObj.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null))
                .filter(Objects::nonNull)
                .distinct()
                .toArray();
    }
    /**
     * 获取删除的id
     *
     * @param rows
     * @param indexes
     * @return
     */
    public static Set<Object> getDeleteCategoryIdSet(final DynamicObjectCollection rows, final int[] indexes) {
        // Returns the categories of the rows at `indexes` that occur in exactly one row of `rows`,
        // meaning no remaining row still uses them.
        Set<Object> ids = new HashSet<>(16);
        List<Object> categoryIds = rows.stream().map(row -> Optional.ofNullable(row.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (int index : indexes) {
            DynamicObject category = rows.get(index).getDynamicObject("category2");
            if (Objects.isNull(category)) {
                continue;
            }
            int i = 0;
            // The first match adds the id and any later match removes it. With categories [A, B,
            // A], deleting index 1 gives {B}, and deleting index 0 gives {}.
            for (Object categoryId : categoryIds) {
                if (Objects.equals(categoryId, category.getPkValue())) {
                    ids.add(categoryId);
                    if (i > 0)
                        ids.remove(categoryId);
                    i++;
                }
            }
        }
        return ids;
    }

    public static QFilter getCategoryFilter(final DynamicObjectCollection rows) {
        // Builds an `in` filter on the distinct non-null categories of the rows.
        Object[] ids = rows.stream().map(row -> Optional.ofNullable(row.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null))
                .filter(Objects::nonNull)
                .distinct()
                .toArray();
        return new QFilter("id", "in", ids);
    }
}
