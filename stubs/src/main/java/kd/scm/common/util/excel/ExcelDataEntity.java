// Stand-in for the sibling library: the workbook of a bill's entry export (one sheet, header in row 0, a
// row per entry row), with the entity, the entry and the exported columns.
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelDataEntity {

    private final String entityKey;
    private final String entryKey;
    private final Workbook workbook = new HSSFWorkbook();
    private List<String> columnKeyList = new ArrayList<>();
    private boolean addColumnKeyToHeader;

    public ExcelDataEntity(String entityKey, String entryKey) {
        this.entityKey = entityKey;
        this.entryKey = entryKey;
        workbook.createSheet(entryKey);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** Writes the column titles into row 0. */
    public void setExcelHeader(List<String> titles) throws IOException {
        for (int col = 0; col < titles.size(); col++) {
            cell(0, col).setCellValue(titles.get(col));
        }
    }

    /** Styles the cell of the sheet at row and column, and sets the column's width. */
    public void setStyle(int sheetIndex, int rowIndex, int colIndex, CellStyle style, int width) throws IOException {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        cell(rowIndex, colIndex).setCellStyle(style);
        sheet.setColumnWidth(colIndex, width);
    }

    /** Stand-in internals: the cell at row and column, created when missing. */
    public Cell cell(int rowIndex, int colIndex) {
        Sheet sheet = workbook.getSheetAt(0);
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        return row.getCell(colIndex) == null ? row.createCell(colIndex) : row.getCell(colIndex);
    }
}
