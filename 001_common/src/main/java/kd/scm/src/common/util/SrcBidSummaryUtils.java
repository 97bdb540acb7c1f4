/*
 * Counts, for each bid package, how many bidding-supplier rows of the current bill have each of
 * six status flags set. It then rewrites a summary entry with one row per package.
 * summaryAndDisplay queries the supplier rows by the model's primary key, counts them with
 * isValid, and deletes and rebuilds the entry in one batch.
 */
package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开标汇总：按标段统计投标供应商的各项状态
 */
public class SrcBidSummaryUtils {

    /** 汇总列：有效、邀请、缴费、确认、投标、废标 */
    private static final List<String> PROPERTYS = Arrays.asList("isvalid", "isinvite", "ispayfee", "isconfirm", "istender", "isdiscard");

    /**
     * 汇总列
     *
     * @param propertys 接收汇总列的集合
     */
    public static void setPropertys(List<String> propertys) {
        propertys.addAll(PROPERTYS);
    }

    /**
     * 供应商行是否计入该汇总列：行上该状态为是
     */
    public static boolean isValid(String property, DynamicObject obj) {
        Object value = obj.get(property);
        // Accepts Boolean true, or any value whose string form is 1 or true; null and anything
        // else count as not set.
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    /**
     * 按标段汇总单据（组件，id同项目）的投标供应商，每个标段一行，各汇总列为计入的供应商数
     *
     * @param model    汇总页面的模型
     * @param type     汇总类型（汇总列之一），只统计该状态为是的供应商；空为全部供应商
     * @param entryKey 汇总分录
     */
    public static void summaryAndDisplay(IDataModel model, String type, String entryKey) {
        QFilter filter = new QFilter("billid", "=", model.getDataEntity().getPkValue());
        Map<Long, int[]> counts = new LinkedHashMap<>();
        // Rows are ordered by package, and the LinkedHashMap keeps that order for the output rows.
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "package.id," + String.join(",", PROPERTYS),
                filter.toArray(), "package")) {
            // The counter array is created before the type filter, so a package whose suppliers
            // all fail the filter still gets a row of zeros.
            int[] count = counts.computeIfAbsent(row.getLong("package.id"), key -> new int[PROPERTYS.size()]);
            if (StringUtils.isNotEmpty(type) && !isValid(type, row)) {
                continue;
            }
            // Example: with type istender, a row with isvalid and istender both true adds 1 to
            // both columns, while a row with istender false adds nothing.
            for (int i = 0; i < PROPERTYS.size(); i++) {
                count[i] += isValid(PROPERTYS.get(i), row) ? 1 : 0;
            }
        }
        // Existing entry rows are cleared first so that repeated runs don't add duplicate rows.
        model.deleteEntryData(entryKey);
        TableValueSetter ts = new TableValueSetter();
        int rowIndex = 0;
        for (Map.Entry<Long, int[]> entry : counts.entrySet()) {
            // Each package is loaded one at a time to fill the package field.
            ts.set("package", BusinessDataServiceHelper.loadSingle(entry.getKey(), "src_packagef7"), rowIndex);
            for (int i = 0; i < PROPERTYS.size(); i++) {
                ts.set(PROPERTYS.get(i), entry.getValue()[i], rowIndex);
            }
            rowIndex++;
        }
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(entryKey, ts);
    }
}
