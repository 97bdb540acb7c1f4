// Stand-in for the sibling library: base of a bill plug-in that exports an entry to an Excel workbook and
// imports it back. The columns are the entry's fields named by the entity's field list (PdsMetadataUtil),
// else the fields its rows hold, id and seq left out; export writes the header and a row per entry row to
// a file <entity>_<page>.xls (directory -Dexport.dir=..., default the temporary directory) and hands its
// path to the view's download; a file uploaded through a toolbar is read back by column position: a line updates the row whose unique columns match it, else it is
// added (when the plug-in allows), each as the plug-in decides; the lines' messages are shown.
package kd.scm.pds.common.edit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.stub.FormModel;
import kd.bos.stub.Values;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.util.PdsMetadataUtil;

public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {

    protected abstract String getEntryKey();

    protected void addUniqueColumn(List<String> uniqueColumnList) {
    }

    /** The property of a base data column that stands for the object in the file. */
    protected String getBdPro(String column) {
        return "number";
    }

    protected void setColumn(ExcelDataEntity excelDataEntity) {
        Set<String> columns = new LinkedHashSet<>();
        for (String field : PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false).keySet()) {
            if (field.startsWith(getEntryKey() + ".")) {
                columns.add(field.substring(getEntryKey().length() + 1));
            }
        }
        if (columns.isEmpty()) {
            getModel().getEntryEntity(getEntryKey()).forEach(row -> columns.addAll(row.values().keySet()));
        }
        columns.remove("id");
        columns.remove("seq");
        excelDataEntity.setColumnKeyList(new ArrayList<>(columns));
    }

    public Object getRowVal(DynamicObject row, String column, int index) {
        Object value = row.get(column);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(getBdPro(column)) : value;
    }

    /** The value of the file's text for the column, typed as the entry holds it; blank gives null. */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        if (val == null || val.toString().isEmpty()) {
            return null;
        }
        Object current = null;
        for (DynamicObject row : getModel().getEntryEntity(getEntryKey())) {
            current = current == null ? row.get(column) : current;
        }
        return current instanceof BigDecimal ? new BigDecimal(val.toString()) : current instanceof Number ? Values.toLong(val) : val.toString();
    }

    protected boolean isAddNew() {
        return true;
    }

    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        return true;
    }

    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        excelDataEntity.setExcelHeader(excelDataEntity.getColumnKeyList());
    }

    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
    }

    protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
        return excelDataEntity.getWorkbook().createCellStyle();
    }

    protected IDataEntityProperty findPro(String column) {
        return FormModel.property(column);
    }

    /** Writes the entry to a workbook file and downloads it. */
    public void exportData() {
        ExcelDataEntity excel = new ExcelDataEntity(getView().getEntityId(), getEntryKey());
        setColumn(excel);
        try {
            setExcelHeader(excel, getModel());
            DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
            for (int i = 0; i < rows.size(); i++) {
                for (int col = 0; col < excel.getColumnKeyList().size(); col++) {
                    Object value = getRowVal(rows.get(i), excel.getColumnKeyList().get(col), i);
                    if (value instanceof Number) {
                        excel.cell(i + 1, col).setCellValue(((Number) value).doubleValue());
                    } else {
                        excel.cell(i + 1, col).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            File file = new File(System.getProperty("export.dir", System.getProperty("java.io.tmpdir")),
                    getView().getEntityId() + "_" + getView().getPageId() + ".xls");
            try (OutputStream out = new FileOutputStream(file)) {
                excel.getWorkbook().write(out);
            }
            getView().download(file.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void upload(UploadEvent e) {
        for (Object url : e.getUrls()) {
            importData(String.valueOf(url));
        }
    }

    private void importData(String path) {
        ExcelDataEntity excel = new ExcelDataEntity(getView().getEntityId(), getEntryKey());
        setColumn(excel);
        List<String> columns = excel.getColumnKeyList();
        List<String> uniqueColumns = new ArrayList<>();
        addUniqueColumn(uniqueColumns);
        List<String> messages = new ArrayList<>();
        int imported = 0;
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new FileInputStream(path); Workbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row line = sheet.getRow(r);
                if (line == null) {
                    continue;
                }
                StringBuilder msg = new StringBuilder();
                Map<String, Object> data = new HashMap<>();
                for (int col = 0; col < columns.size(); col++) {
                    Object value = getVal(columns.get(col), r, formatter.formatCellValue(line.getCell(col)), msg);
                    if (value != null) {
                        data.put(columns.get(col), value);
                    }
                }
                Integer rowIndex = uniqueColumns.isEmpty() ? null : matchingRow(uniqueColumns, data);
                StringBuilder rowMsg = new StringBuilder();
                boolean isUpdate = rowIndex != null;
                if (isImport(isUpdate, rowIndex, rowMsg, data) && (isUpdate || isAddNew())) {
                    int target = isUpdate ? rowIndex : getModel().createNewEntryRow(getEntryKey());
                    data.forEach((column, value) -> getModel().setValue(column, value, target));
                    imported++;
                }
                if (msg.length() + rowMsg.length() > 0) {
                    messages.add("第" + (r + 1) + "行：" + msg + rowMsg);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!messages.isEmpty()) {
            getView().showMessage(String.join("", messages).trim());
        }
        getView().showSuccessNotification("导入" + imported + "行");
    }

    /** The entry row whose unique columns hold the line's values, or null. */
    private Integer matchingRow(List<String> uniqueColumns, Map<String, Object> data) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (uniqueColumns.stream().allMatch(column -> Objects.equals(String.valueOf(Values.plain(row.get(column))),
                    String.valueOf(data.get(column))))) {
                return i;
            }
        }
        return null;
    }
}
