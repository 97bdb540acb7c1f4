/*
 * Writes ranking results back onto the purchase-list rows held by the context. Each assessment row
 * is matched to purchase-list rows by project and supplier, and also by package and purchase list
 * where those ids are positive. Matched rows take its rank, result and business amount, and have
 * their order quantities, prices, ratio and weight adjusted. The changed rows are gathered, passed
 * to SrcPurListUtil.validatorMaterialNaneSupplier and stored on the context with setPurlistList.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 更新采购清单排名结果
 */
public class SrcRankUpdatePurlist implements ISrcRankResult {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        // Runs only when the context asks for a purchase-list reset and purchase-list rows are
        // loaded.
        if (context.isResetPurlist() && (null != context.getPurlistObjs())) {
            updatePurlistResult(context);
        }
    }

    protected void updatePurlistResult(SrcCalcContext context) {
        List<DynamicObject> objs = context.getAllAssessList();
        // With no assessment rows, nothing is validated and setPurlistList is not called.
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        // Gathers every updated row; a row matched by several assessment rows is added once per
        // match.
        List<DynamicObject> purlistList = new ArrayList<>(16);
        for (DynamicObject obj : objs) {
            long projectId = obj.getLong("billid");
            long supplierId = obj.getLong("supplier_id");
            long packageId = obj.getLong("package_id");
            long purlistId = obj.getLong("purlist_id");
            int rank = obj.getInt("rank");
            String result = obj.getString("result");
            BigDecimal bizAmount = obj.getBigDecimal("bizamount");
            updatePurlistEntry(context, projectId, supplierId, packageId, purlistId, rank,
                    result, bizAmount, purlistList);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(purlistList);
        SrcPurListUtil.validatorMaterialNaneSupplier(rows);
        context.setPurlistList(purlistList);
    }

    protected void updatePurlistEntry(SrcCalcContext context, long projectId, long supplierId, long packageId,
            long purlistId, int rank, String result, BigDecimal bizAmount, List<DynamicObject> purlistList) {
        // Scans all purchase-list rows for each assessment row, so the work grows with the product
        // of both counts.
        List<DynamicObject> rows = Arrays
                .asList(context.getPurlistObjs()).stream().filter(e -> predicate(e, projectId, supplierId,
                        packageId, purlistId))
                .collect(Collectors.toList());
        // No matching row means this assessment row changes nothing.
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            updatePurlistEntryValue(context, rank, result, bizAmount, row);
        }
        purlistList.addAll(rows);
    }

    protected boolean predicate(DynamicObject e, long projectId, long supplierId, long packageId,
            long purlistId) {
        // Project and supplier must always match; a package or purchase-list id of zero or less is
        // a wildcard, e.g. packageId 0 matches every package of that project and supplier.
        boolean isMatched = (e.getLong("project.id") == projectId)
                && (e.getLong("supplier.id") == supplierId);
        if (packageId > 0) {
            isMatched = isMatched && e.getLong("package.id") == packageId;
        }
        if (purlistId > 0) {
            isMatched = isMatched && e.getLong("id") == purlistId;
        }
        return isMatched;
    }

    protected void updatePurlistEntryValue(SrcCalcContext context, int rank, String result, BigDecimal bizAmount,
            DynamicObject row) {
        // firstrank is set for rows of round NEGOTIATE00 regardless of the branch that follows.
        if (QuoteTurnsEnums.NEGOTIATE00.getValue().equals(row.getString("turns"))) {
            row.set("firstrank", rank);
        }
        // In confirm-price sourcing, a row not awarded loses its rank and gets sysresult
        // NOTRECOMMEND; its result becomes NOTRECOMMEND only if blank.
        if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(context.getSourcetype()) && !row.getBoolean("award")) {
            row.set("rank", null);
            row.set("sysresult", ResultStatusEnums.NOTRECOMMEND.getValue());
            row.set("bizamount", bizAmount);
            if (StringUtils.isBlank(row.getString("result"))) {
                row.set("result", ResultStatusEnums.NOTRECOMMEND.getValue());
            }
        }else if ((null != result) || !row.getBoolean("ispresent")) {
            row.set("rank", rank);
            row.set("result", result);
            row.set("sysresult", result);
            row.set("bizamount", bizAmount);
        }
        // Tests the row's result after the updates above; a result outside the ratio result set
        // zeroes the order ratio, confirmed quantities and price4 to price7.
        if (!context.getRatioResultSet().contains(row.getString("result"))) {
            row.set("orderratio", 0);
            row.set("cfmqty", 0);
            row.set("cfmbaseqty", 0);
            row.set("price4", 0);
            row.set("price5", 0);
            row.set("price6", 0);
            row.set("price7", 0);
        }
        // Package-level ratio and weight are applied when the package's ratio is positive.
        String packageKey = row.getString("package.id");
        if ((packageKey != null) && (context.getRatioMap().get(packageKey) != null)
                && (((BigDecimal) context.getRatioMap().get(packageKey)).compareTo(BigDecimal.ZERO) > 0)) {
            row.set("ratio", context.getRatioMap().get(packageKey));
            row.set("weight", context.getWeightMap().get(packageKey));
        }
        // Purchase-list-level values come afterwards and override the package values; this test
        // reads the weight map rather than the ratio map.
        String purlistKey = row.getString("purlist.id");
        if ((purlistKey != null) && (context.getWeightMap().get(purlistKey) != null)
                && (((BigDecimal) context.getWeightMap().get(purlistKey)).compareTo(BigDecimal.ZERO) > 0)) {
            row.set("ratio", context.getRatioMap().get(purlistKey));
            row.set("weight", context.getWeightMap().get(purlistKey));
        }
    }

}
