/*
 * Rebuilds an order-ratio change grid from the project's purchase-list rows and checks the new
 * ratios before submit. beforeBindData finds the parent view and caches it under this page id. It
 * then fills "entryentity" from src_purlistf7 rows with status C, but only while the grid is still
 * empty. On submit, beforeDoOperation calls verifyOrderRatio, which reads the project from the
 * parent view. Rows with a counted result code must have a nonzero new ratio, and each purchase
 * list's new ratios must add up to 100. Failures come back inside a Result, which
 * beforeDoOperation turns into a cancel message.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ResultEnums;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcWinruleUtils;

public class SrcBidNumberChangeEntryEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return;
        }
        DynamicObjectCollection purCollection = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Stores the parent view in the app cache under "src_ratiochg" and this page's id.
        SrcAppCache.put("src_ratiochg", this.getView().getPageId(), parentView);
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        String project = dataEntity.getString("project.billno");
        // Rows are loaded only into an empty grid, so rows already on the bill, with any edited
        // ratios, are kept on later binds.
        if (purCollection.size() == 0) {
            // Only rows of the parent's project whose entrystatus is "C" are read;
            // createPurlistEntryData then replaces the grid with them.
            DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_purlistf7", "id,purlist,entryid,turns,package,package.id,packagename,suppliertype,supplier,material,materialnane,category,result,orderratio,entrystatus", new QFilter[]{new QFilter("project.billno", "=", project).and("entrystatus", "=", "C")});
            createPurlistEntryData("entryentity", purlistCols);
        }
        // Single-package projects hide the package name column.
        if (!dataEntity.getBoolean("project.ismultipackage")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"packagename"});
        }
    }


    /**
     * 根据采购清单数据重建分录
     */
    private void createPurlistEntryData(String entryKey, DynamicObjectCollection objs) {
        // The cast gives access to deleteEntryData and batchCreateNewEntryRow, which this method
        // needs to replace the grid in one batch.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 删除原分录数据
        model.deleteEntryData(entryKey);
        // i is the target row index in the setter; each query row becomes row i, so grid order
        // follows query order.
        int i = 0;
        // 定义table参数实体
        TableValueSetter ts = new TableValueSetter(new String[0]);
        boolean isSetColor = false;
        long prePurlistID = 0;
        if (objs.size() > 0) {
            for (DynamicObject obj : objs) {
                // 采购清单转轮次标志
                ts.set("turns", obj.get("turns"), i);// turns
                ts.set("packagename", obj.get("packagename"), i);
                ts.set("supplier", obj.get("supplier"), i);
                ts.set("material", obj.get("material"), i);
                ts.set("materialnane", obj.get("materialnane"), i);
                ts.set("category", obj.get("category"), i);
                ts.set("result", obj.get("result"), i);
                ts.set("orderratio", obj.get("orderratio"), i);// 订货比例
                ts.set("entrystatus", obj.get("entrystatus"), i);// 分录状态
                // The source row's entryid is kept as srcentryid, the purchase-list round entry
                // the grid row came from.
                ts.set("srcentryid", obj.get("entryid"), i);// 采购清单轮次分录id
                ts.set("purlist", obj.get("purlist"), i);// 采购清单
                ts.set("package", obj.get("package.id"), i);// 采包

                long purlistId = 0;
                purlistId = obj.getLong("purlist");// 采购清单id
                // isSetColor flips each time the purchase-list id differs from the previous row's,
                // so ids 10, 10, 11, 11, 12 give false, false, true, true, false.
                if (prePurlistID == 0) {// 第一行前面的ID默认为它自己
                    prePurlistID = purlistId;
                }

                if (purlistId != prePurlistID) {// 同一条采购数据下的轮次数据
                    isSetColor = !isSetColor;
                    prePurlistID = purlistId;
                }

                i++;
            }
        }
        // 批量创建新行
        model.batchCreateNewEntryRow(entryKey, ts);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The operation key picks the check; only submit is validated here.
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opkey = operate.getOperateKey();
        switch (opkey) {
            case "submit":
                // There are three outcomes: success with blank data lets submit go on, success
                // with material names cancels with the 100% message, and failure cancels with the
                // failure text.
                Result<String> result = this.verifyOrderRatio();
                if (ResultEnums.SUCCESS.getCode().equals(result.getCode())) {
                    if (StringUtils.isNotBlank(result.getData())) {
                        // substring(1) drops the leading comma that verifyOrderRatio puts before
                        // every name, so ",Steel,Bolt" shows as "Steel,Bolt". The percent sign is
                        // passed as an argument so the format string holds no literal %.
                        evt.setCancelMessage(String.format(ResManager.loadKDString("标的名称为%1$s多个供应商中标份额之和必须为100%2$s", "SrcBidNumberChangeEntryEdit_2", "scm-src-formplugin"), result.getData().substring(1), "%"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                } else if (ResultEnums.FAIL.getCode().equals(result.getCode())) {
                    evt.setCancelMessage(result.getData());
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * 品目比例符合性校验
     */
    private Result<String> verifyOrderRatio() {

        // Without a parent view there is no project to read, so the check passes.
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return Result.success();
        }

        DynamicObject projectObj = parentView.getModel().getDataEntity().getDynamicObject("project");

        // Projects that don't require ratio validation skip every check below.
        if (!SrcWinruleUtils.isNeedValidateOrderRatio((Long) projectObj.getPkValue())) {
            return Result.success();
        }

        StringBuilder materialName = new StringBuilder();
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // The counted result codes come from a parameter. When it is absent, the default ",1,2,5,"
        // splits into "1", "2" and "5", and the empty pieces from the leading and trailing commas
        // are dropped.
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        // Any counted row whose new ratio compares equal to zero fails the whole check before any
        // sums are looked at.
        Boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result"))).anyMatch(row -> BigDecimal.ZERO.compareTo(row.getBigDecimal("orderrationew")) == 0);
        if (orderRatioIsBreak) {
            // The message names every counted code through PdsLettersTypeEnum, joined by "/".
            String message = orderRatioIndex.stream().map(str -> {
                return PdsLettersTypeEnum.fromVal(str).getName();
            }).collect(Collectors.joining("/"));
            return Result.failure(String.format(ResManager.loadKDString("%1$s供应商份额不能为空", "SrcBidNumberChangeEntryEdit_1", "scm-src-formplugin"), message));
        }
        // When validator SYS108 is configured as disabled, the per-list 100% sum is skipped and
        // the still-empty name list means pass.
        QFilter qfilter = new QFilter("number", "=", "SYS108").and("enable", "=", false);
        boolean exists = QueryServiceHelper.exists("pds_validatorconfig", qfilter.toArray());
        if (exists) {
            return Result.success(materialName.toString());
        }
        // Counted rows are grouped by purchase-list primary key; rows without a purchase list take
        // no part in the sum.
        Map<String, List<DynamicObject>> purList2Map = rows.stream()
                .filter(row -> orderRatioIndex.contains(row.getString("result")))
                .filter(row -> Objects.nonNull(row.getDynamicObject("purlist")))
                .collect(Collectors.groupingBy(row -> String.valueOf(row.getDynamicObject("purlist").getPkValue())));
        for (Map.Entry<String, List<DynamicObject>> purList2Entry : purList2Map.entrySet()) {
            // compareTo ignores scale, so 100.00 passes; ratios 60 and 30 sum to 90, which adds
            // that list's material name.
            BigDecimal sum = purList2Entry.getValue().stream().map(e -> e.getBigDecimal("orderrationew")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (sum.compareTo(new BigDecimal(100)) != 0) {
                // The name is taken from the first row of the group, since every row in it shares
                // the same purchase list.
                materialName.append(',').append(purList2Entry.getValue().get(0).getDynamicObject("purlist").getString("materialnane"));
            }
        }
        return Result.success(materialName.toString());
    }
}
