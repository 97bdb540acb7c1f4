/*
 * Stateless helpers for scoring. They format and validate entered numbers and build filters on
 * src_scoreanalyse rows by project, optional supplier, index condition and scored flag. A
 * completion check is built from two such filters. Review-opinion pages get their bill id here,
 * and a lookup tells whether the project's sourcing type requires opinions.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 评分公共方法
 */
public class SrcScoreHelper {

    /**
     * 评分值的显示格式：去掉末尾的零，空值为 0
     *
     * @param value 评分值
     * @return
     */
    public static String formatNumberValue(Object value) {
        // Null, empty and whitespace-only values all format as "0".
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return "0";
        }
        // Throws NumberFormatException on non-numeric text, so callers should check with
        // isNumberValue first. For example, "12.500" becomes 12.5, and "100" strips to 1E+2 but
        // prints as 100 through toPlainString.
        BigDecimal number = new BigDecimal(String.valueOf(value).trim()).stripTrailingZeros();
        // A zero of any scale, such as 0.000, returns plain "0".
        return number.signum() == 0 ? "0" : number.toPlainString();
    }

    /**
     * 是否为合法的数字；空值不是
     */
    public static boolean isNumberValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // The parse itself is the test, so every form BigDecimal accepts, such as 1e3 or -0.5,
            // counts as a number.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 行的字段值是否为合法的数字；空值算作 0，合法
     */
    public static boolean isNumberValue(DynamicObject row, String property) {
        String value = row.getString(property);
        // For example, a blank " " passes as zero, while "abc" fails.
        return value == null || value.trim().isEmpty() || isNumberValue(value);
    }

    /**
     * 已评分的指标：项目评分明细（src_scoreanalyse）中已评分（scored）的行，供应商为 0 时不限供应商，再加上指标过滤条件
     *
     * @param projectId   项目id
     * @param supplierId  供应商id，0 表示全部
     * @param indexFilter 指标过滤条件
     * @return
     */
    public static QFilter getHasScoreIndexFilter(long projectId, long supplierId, QFilter indexFilter) {
        return getScoreIndexFilter(projectId, supplierId, indexFilter, "1");
    }

    /**
     * 未评分的指标：同 getHasScoreIndexFilter，取未评分的行
     */
    public static QFilter getUnScoreIndexFilter(long projectId, long supplierId, QFilter indexFilter) {
        return getScoreIndexFilter(projectId, supplierId, indexFilter, "0");
    }

    private static QFilter getScoreIndexFilter(long projectId, long supplierId, QFilter indexFilter, String scored) {
        QFilter qFilter = new QFilter("project", "=", projectId).and("scored", "=", scored);
        // Zero is the sentinel for all suppliers, so no filter can target a supplier id of 0.
        if (supplierId != 0L) {
            qFilter.and("supplier", "=", supplierId);
        }
        // The index condition is ANDed onto the project, scored and supplier terms.
        return qFilter.and(indexFilter);
    }

    /**
     * 是否全部评分：有已评分的指标，且没有未评分的指标
     */
    public static boolean isAllScored(QFilter hasScoreFilter, QFilter unScoreFilter) {
        // At least one scored row is required: with no matching rows at all, the first check fails
        // and the result is false.
        return QueryServiceHelper.exists("src_scoreanalyse", hasScoreFilter.toArray())
                && !QueryServiceHelper.exists("src_scoreanalyse", unScoreFilter.toArray());
    }

    /**
     * 评审意见的单据id：项目id_评分类型（basetype，缺省 1），意见附件挂在此id下
     *
     * @param view 评审意见页面
     * @return 单据id
     */
    public static String getBillId(IFormView view) {
        DynamicObject billObj = view.getModel().getDataEntity();
        String baseType = billObj.getString("basetype");
        // For example, project 1001 with a blank basetype gives 1001_1, and with basetype 2 gives
        // 1001_2.
        return String.valueOf(billObj.getLong("project.id")) + '_' + (baseType == null || baseType.isEmpty() ? "1" : baseType);
    }

    /**
     * 项目是否需要评委提交评审意见：项目寻源类型（pds_flowconfig）的参数 isneedsuggestion
     *
     * @param view      评审意见页面
     * @param projectId 项目id
     * @return 是否需要
     */
    public static boolean isNeedSuggestion(IFormView view, long projectId) {
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "srctype.id", new QFilter("id", "=", projectId).toArray());
        // An unknown project returns false without reading any parameter.
        if (projectObj == null) {
            return false;
        }
        // Boolean.FALSE is passed as the default value, and the sourcing type's id selects the
        // flowconfig entry.
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                projectObj.getLong("srctype.id"), "isneedsuggestion", Boolean.FALSE, projectId));
    }
}
