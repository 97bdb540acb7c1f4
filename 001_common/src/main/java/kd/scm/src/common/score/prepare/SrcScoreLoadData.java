/*
 * Rebuilds the score_entry grid from the context's score objects. It first deletes every existing
 * entry row. Each score object then becomes one row: its simple properties are copied into a
 * TableValueSetter, and the value, scored flag, veto and supplier name are normalised. All rows
 * are created in one batch, and the first row is selected. Subclasses can change the copying,
 * normalisation and excluded fields through the protected methods.
 */
package kd.scm.src.common.score.prepare;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

public class SrcScoreLoadData implements ISrcScoreLoadData {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        // Clearing comes first so the new rows replace the old ones instead of being appended
        // after them.
        clearAllData(context);
        createScoreEntry(context);
    }

    /**
     * @Description 清空所有数据
     * @param context
     */
    protected void clearAllData(SrcScoreContext context) {
        IDataModel model = context.getView().getModel();
        model.deleteEntryData("score_entry");
    }

    /**
     * @Description 生成评分项录入分录行
     * @param context
     */
    protected void createScoreEntry(SrcScoreContext context) {
        DynamicObjectCollection scoreObjs = context.getScoreObjs();
        // With no score objects the grid stays empty from the clear step, and no row is selected.
        if (scoreObjs == null || scoreObjs.size() == 0) {
            return;
        }

        // This entity is used only when the supplier field holds a bare id: experts in evaluate
        // mode, suppliers otherwise.
        String entityName = context.isEvaluate() ? "src_expert" : "bd_supplier";

        AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();

        // 判断填充数据的简单字段
        List<String> properties = DynamicObjectUtil
                .getEntryentityProperties(model.getEntityEntity("score_entry").getDynamicObjectType());

        TableValueSetter ts = new TableValueSetter();
        // Row indexes start at 0 and follow the order of scoreObjs.
        int rowIndex = 0;
        // id and seq are skipped so that each new row keeps its own identity and sequence.
        Set<String> excludedFields = getExcludedFields();
        for (DynamicObject scoreObj : scoreObjs) {
            this.setRowValue(ts, rowIndex, properties, excludedFields, scoreObj);
            this.resetOherValue(ts, rowIndex, entityName);
            rowIndex++;
        }

        // 批量插入数据
        model.batchCreateNewEntryRow("score_entry", ts);
        // Selecting row 0 relies on the empty check above, which guarantees at least one row.
        EntryGrid grid = (EntryGrid) context.getView().getControl("score_entry");
        // 默认选中第一行记录
        grid.selectRows(0);
    }

    /**
     * @Description 填充分录行数据
     * @param ts
     * @param rowIndex
     * @param properties
     * @param excludedFields
     * @param scoreObj
     */
    protected void setRowValue(TableValueSetter ts, int rowIndex, List<String> properties,
            Set<String> excludedFields,
            DynamicObject scoreObj) {
        // 填充分录行数据
        for (String property : properties) {
            if (excludedFields.contains(property)) {
                continue;
            }
            // Any exception while reading or setting a property is swallowed, so that field is
            // left unset for the row and the loop moves on to the next property.
            try {
                // replace removes every "_id" in the name, not only a trailing one.
                if (property.contains("_id")) {
                    // index_id-->index
                    ts.set(property, scoreObj.get(property.replace("_id", "")), rowIndex);
                } else if (scoreObj.get(property) instanceof DynamicObject) {
                    // Reference fields are stored as their id rather than as the referenced
                    // object.
                    ts.set(property, scoreObj.get(property + "." + "id"), rowIndex);
                } else {
                    ts.set(property, scoreObj.get(property), rowIndex);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * @Description 设置除ts填充值外其他数据
     * @param ts
     * @param rowIndex
     * @return void
     */
    protected void resetOherValue(TableValueSetter ts, int rowIndex, String entityName) {
        // 评分值
        Object value = ts.get("value", rowIndex);
        // new BigDecimal(newValue) below needs this formatted text to be numeric.
        String newValue = SrcScoreHelper.formatNumberValue(value);
        // 值，为0是否已评 处理
        boolean scorerScored = (boolean) ts.get("scorerscored", rowIndex);
        // Only rows never scored are re-judged. For example, value 0 with an empty note clears the
        // value to null, value 0 with a note marks the row scored, and value 5 marks it scored.
        // Rows already scored keep their formatted value.
        if (!scorerScored) {
            // 从未评分，只考虑是否已评处理
            if (BigDecimal.ZERO.compareTo(new BigDecimal(newValue)) == 0) {
                // 如是0，就要看是否需要评分说明
                String note = (String) ts.get("note", rowIndex);
                if (!StringUtils.isEmpty(note)) {
                    // 不为空，可以设置为已评分
                    ts.set("scorerscored", true, rowIndex);
                } else {
                    // 置空， 因为从未评分，可以清空值
                    newValue = null;
                }
            } else {
                // 不为0 的值，就说明已经评分过了，设置为已评
                ts.set("scorerscored", true, rowIndex);
            }
        }
        ts.set("value", newValue, rowIndex);
        // 否决项 处理
        if (String.valueOf(ts.get("scorerveto", rowIndex)).equals("0")) {
            // 为 0 时改为 9
            ts.set("scorerveto", "9", rowIndex);
        }
        // 供应商名称 处理
        Object supplierCode = ts.get("suppliercode", rowIndex);
        // The supplier code takes priority as the display name. Otherwise the name comes from a
        // loaded supplier object, or from the record loaded from cache for a Long id. Any other
        // type leaves suppliername unset.
        if (StringUtils.isEmpty(supplierCode)) {
            Object supplier = ts.get("supplier", rowIndex);
            if (supplier instanceof DynamicObject) {
                ts.set("suppliername", ((DynamicObject) supplier).getString("name"), rowIndex);
            } else if (supplier instanceof Long) {
                DynamicObject supObj = BusinessDataServiceHelper.loadSingleFromCache(supplier, entityName);
                ts.set("suppliername", supObj.getString("name"), rowIndex);
            }
        } else {
            ts.set("suppliername", supplierCode, rowIndex);
        }
    }

    /**
     * @Description 无需设置的字段
     * @return Set<String>
     */
    protected Set<String> getExcludedFields() {
        // Subclasses can add more names to this set by overriding the method.
        Set<String> excludedFields = new HashSet<>(8);
        excludedFields.add("id");
        excludedFields.add("seq");
        return excludedFields;
    }

}
