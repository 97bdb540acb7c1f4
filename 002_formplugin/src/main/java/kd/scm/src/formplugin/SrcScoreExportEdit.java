/*
 * Exports and re-imports the score_entry rows of a scoring bill through Excel, using the shared
 * bill import base class. On export, getRowVal turns each row and column into a cell value. Index
 * attributes are read through the row's index object, enum codes become their messages, booleans
 * become localized yes/no and decimals are rounded per column by getScale. The header puts a
 * marker before the required value column and the detailid column and gives both a grey fill with
 * red text. Import never adds rows: it updates an existing row only when its detailid matches and
 * the row is not already scored. Only note, value and detailid are taken from the file. Every
 * operation is cancelled, and the export operation alone calls exportData.
 */
package kd.scm.src.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.BizLog;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.enums.SrcPropertyEnum;
import kd.scm.src.common.enums.SrcScoreMethodEnum;
import kd.scm.src.common.enums.SrcScoreTypeEnum;
import kd.scm.src.common.enums.SrcVetoEnum;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 包数据评分导入插件
 */
public class SrcScoreExportEdit extends AbstractBillImportEdit {

    @Override
    protected String getEntryKey() {
        // The base class reads this entry key, and setExcelHeader also uses it to build the keys
        // for required fields.
        return "score_entry";
    }

    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        super.addUniqueColumn(uniqueColumnList);
        // detailid marks rows as unique, so an imported line is matched to the existing entry row
        // with the same detail id.
        uniqueColumnList.add("detailid");
    }

    @Override
    protected String getBdPro(String column) {
        if (Objects.equals(column, "index")) {
            // The index column gets this fixed value instead of the one the base class would give.
            return "INDEX_DEFAULT";
        }
        return super.getBdPro(column);
    }

    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        super.setColumn(excelDataEntity);
        // The key list is copied before detailid is appended, so detailid always becomes the last
        // export column.
        List<String> columnKeys = new ArrayList<>(excelDataEntity.getColumnKeyList());
        columnKeys.add("detailid");
        excelDataEntity.setColumnKeyList(columnKeys);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolBar = this.getControl("tbmain");
        if (null != toolBar) {
            // The upload listener is added only if the form has a tbmain toolbar.
            toolBar.addUploadListener(this);
        }
    }

    @Override
    public Object getRowVal(DynamicObject row, String column, int index) {
        // Cells start as an empty string, so a missing reference or a null value exports as blank.
        Object val = "";
        Object columnVal = null;
        if ("project".equals(column)) {
            DynamicObject project = row.getDynamicObject(column);
            if (project != null) {
                val = project.get("bidname");
            }
        } else if ("indextype".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (null == indexObj) {
               return "";
            }
            // indextype and indexclass both export the index's type name.
            val = indexObj.getString("indextype.name");
        } else if ("index".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject(column);
            if (indexObj != null) {
                val = indexObj.get("index");
            }
        } else if ("scoremethod".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val = SrcScoreMethodEnum.getMessageByCode(indexObj.getString("scoremethod"));
            }
        } else if ("indexscore".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                // Trailing zeros are removed without scientific notation: 10.00 strips to 1E+1,
                // and toPlainString then gives "10".
                val = indexObj.getBigDecimal("score").stripTrailingZeros().toPlainString();
            }
        } else if ("property".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val =  SrcPropertyEnum.getMessageByCode(indexObj.getString("property"));
            }
        } else if ("scoretype".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val = SrcScoreTypeEnum.getMessageByCode(indexObj.getString("scoretype"));
            }
        } else if ("isdeduct".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                if (indexObj.getBoolean("isdeduct")) {
                    val = ResManager.loadKDString("是", "SrcScoreExportEdit_6", "scm-src-formplugin", new Object[0]);
                } else {
                    val = ResManager.loadKDString("否", "SrcScoreExportEdit_7", "scm-src-formplugin", new Object[0]);
                }
            }
        } else if ("indexclass".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val = indexObj.getString("indextype.name");
            }
        } else if ("lowvalue".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val = indexObj.getBigDecimal("lowvalue");
                // Any zero, such as 0.000, is exported as a plain 0; other values keep their own
                // scale.
                if (BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
                    val = BigDecimal.ZERO;
                }
            }
        } else if ("hightvalue".equals(column)) {
            DynamicObject indexObj = row.getDynamicObject("index");
            if (indexObj != null) {
                val = indexObj.getBigDecimal("hightvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
                    val = BigDecimal.ZERO;
                }
            }
        } else {
            // A column the row cannot supply is logged, and its cell stays blank.
            try {
                columnVal = row.get(column);
            } catch (Exception e) {
                BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s","SrcScoreExportEdit_9", "scm-src-formplugin", new Object[0]), e.getMessage()));
            }
            if (Objects.nonNull(columnVal)) {
                if (columnVal instanceof DynamicObject) {
                    // A reference column other than package or supplier stays blank.
                    if (column.equals("package")) {
                        val = ((DynamicObject) columnVal).get("packagename");
                    } else if ("supplier".equals(column)) {
                        val = ((DynamicObject) columnVal).get("name");
                    }
                } else if (columnVal instanceof BigDecimal) {
                    val = setScale((BigDecimal) columnVal, column);
                } else if (columnVal instanceof Boolean) {
                    if ((Boolean) columnVal) {
                        val = ResManager.loadKDString("是", "SrcScoreExportEdit_6", "scm-src-formplugin", new Object[0]);
                    } else {
                        val = ResManager.loadKDString("否", "SrcScoreExportEdit_7", "scm-src-formplugin", new Object[0]);
                    }
                } else if (Objects.equals("scorerveto", column)) {
                    val = SrcVetoEnum.getMessageByCode(columnVal.toString());
                } else if (Objects.equals("bizstatus", column)) {
                    val = SrmScoreStatusEnum.fromVal(columnVal.toString()).getName();
                } else {
                    val = columnVal;
                }
            }
        }
        return val;
    }

    private BigDecimal setScale(BigDecimal columnVal, String column) {
        // Zero returns as plain 0. Any other value is rounded HALF_UP to the column's scale, e.g.
        // 3.14159 in "score" becomes 3.1416.
        if (columnVal.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return columnVal.setScale(getScale(column), RoundingMode.HALF_UP);
    }

    protected int getScale(String column) {
        int scale;
        // The score columns keep 4 decimals, weights and threshold keep 2, and every other column
        // keeps 6.
        switch (column) {
            case "score":
            case "scorerscore":
            case "sysscore":
                scale = 4;
                break;
            case "indexweight":
            case "threshold":
            case "scorerweight":
                scale = 2;
                break;
            default:
                scale = 6;
                break;
        }
        return scale;
    }

    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        // Only note, value and detailid are handed to the base class, and every other column
        // returns null.
        switch (column) {
            case "note":
                if (Objects.isNull(val)) {
                    return null;
                } else {
                    String note = val.toString();
                    // A note longer than 255 characters adds a message naming the field and
                    // returns null instead of the text.
                    if (note.length() > 255) {
                        IDataEntityProperty pro = findPro(column);
                        msg.append(String.format(ResManager.loadKDString("属性“%1$s”长度不能超过255字节",
                                "SrcScoreExportEdit_0", "scm-src-formplugin", new Object[0]), pro.getDisplayName()));
                        msg.append('\n');
                        return null;
                    }
                    return super.getVal(column, index, val, msg);
                }
            case "value":
            case "detailid":
                return super.getVal(column, index, val, msg);
            default:
                return null;
        }
    }

    @Override
    protected boolean isAddNew() {
        // Import may only update existing rows, never append new ones.
        return false;
    }

    @Override
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        // A line with no matched row index is not imported.
        if (Objects.isNull(updateRowIndex)) {
            return false;
        }
        if (isUpdate) {
            DynamicObject row = this.getModel().getEntryRowEntity("score_entry", updateRowIndex);
            // Both detail ids are compared as strings; a missing import value becomes "null" and
            // cannot match.
            if (Objects.equals(row.getString("detailid"), String.valueOf(importDataMap.get("detailid")))) {
                // A row whose status is already scored is refused with a message, even when its
                // detailid matches.
                if (Objects.equals(SrmScoreStatusEnum.SCORED.getValue(), row.getString("bizstatus"))) {
                    //任务状态为已评标不能导入%1$s
                    rowMsg.append(String.format(ResManager.loadKDString("任务状态为已评标不能导入%1$s","SrcScoreExportEdit_1", "scm-src-formplugin", new Object[0]), "\n"));
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        //非空字段
        Map<String, String> mustInputProMap = new HashMap<>(8);
        // Only the evaluation value is registered as required; detailid is marked separately
        // below.
        mustInputProMap.put("score_entry.value", ResManager.loadKDString("评分分录.评估值", "SrcScoreExportEdit_2", "scm-src-formplugin", new Object[0]));
        List<String> columnTitleList = new ArrayList<>();
        // rowCount counts only the columns kept in the header, so the stored indexes line up with
        // columnTitleList.
        Integer rowCount = 0;
        List<Integer> mustInputIndexList = new ArrayList<>();
        //获取实体所有字段以map的形式key=实体ID.字段ID
        Map<String, String> proMap = PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false);
        // detailid is not a property of the entity, so its label is added here by hand.
        proMap.put("score_entry.detailid", ResManager.loadKDString("评分分录.明细ID", "SrcScoreExportEdit_3", "scm-src-formplugin", new Object[0]));
        //循环配置的字段集合
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = (String) excelDataEntity.getColumnKeyList().get(i);
            //通过proMap获取字段在实体中的名称
            String proName = proMap.getOrDefault(excelDataEntity.getEntryKey() + "." + column,
                    ResManager.loadKDString(".未定义", "SrcScoreExportEdit_4", "scm-src-formplugin", new Object[0]));
            // A column missing from proMap falls back to a default label that starts with a dot.
            if (StringUtils.isBlank(proName)) {
                continue;
            }
            StringBuilder headTitileSb = new StringBuilder();
            //判断是否是非空字段
            String configKey = this.getEntryKey() + '.' + column;
            if (null != mustInputProMap.get(configKey)) {
                headTitileSb.append('*');
                mustInputIndexList.add(rowCount);
            } else if ("detailid".equals(column)) {
                headTitileSb.append(ResManager.loadKDString("*(勿改勿删)", "SrcScoreExportEdit_5", "scm-src-formplugin", new Object[0]));
                mustInputIndexList.add(rowCount);
            }
            String[] proNames = proName.split("\\.");
            // The label has the form "entry.field", and only the field part is kept: "A.B" gives
            // "B", and the default ".X" splits to ["", "X"] and gives "X".
            headTitileSb.append(proNames[1]);
            if (excelDataEntity.isAddColumnKeyToHeader()) {
                // The column key is appended as ${key} when the entity asks for keys in the
                // header.
                headTitileSb.append("${").append(column).append('}');
            }
            columnTitleList.add(headTitileSb.toString());
            rowCount++;
        }
        excelDataEntity.setExcelHeader(columnTitleList);
        // The header indexes recorded for required columns decide which titles get highlighted.
        setColumnTitleColor(excelDataEntity, mustInputIndexList);
    }

    @Override
    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
        CellStyle style = getCellStyle(excelDataEntity);
        //循环检查是否需要设置非空样式
        for (Integer integer : mustInputIndexList) {
            int colIndex = integer;
            // Index 0 is skipped, so a marked first column keeps the default header style.
            if (colIndex > 0) {
                try {
                    excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
                } catch (IOException e) {
                    // A styling failure is only logged, and the loop goes on with the remaining
                    // columns.
                    BizLog.log(e.getMessage());
                }
            }
        }
    }

    @Override
    protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
        // Each call creates a new style and font in the workbook: a solid light grey fill with red
        // text.
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.GENERAL);
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Every operation is cancelled, so none runs through the normal operation flow, and only
        // "export" does any work.
        args.setCancel(true);
        switch (opKey) {
            case "export":
                exportData();
                break;
            default:
                break;
        }
    }

}
