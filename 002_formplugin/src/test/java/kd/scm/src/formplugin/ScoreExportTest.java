/*
 * Exercises the score export form end to end against an in-memory store. It opens the form with
 * its edit plugin, runs the export operation and reads the resulting XLS workbook back with POI.
 * It then edits cells and uploads the same file to check what the import accepts. Each test clears
 * the store, reloads the classpath seed and points export.dir at a per-test temporary folder, so
 * runs start from the same data. Sheet rows are compared as formatted text, which matches what a
 * user sees rather than raw cell types.
 */
package kd.scm.src.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

class ScoreExportTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() throws Exception {
        // Clearing first keeps records from an earlier test out of this one.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/formplugin.json"));
        System.setProperty("export.dir", dir.toString());
    }

    /**
     * DataFormatter renders each cell as a spreadsheet shows it, so a numeric 40 reads "40" and
     * not "40.0"; forEach visits only cells that exist, so an empty string here is an existing
     * blank cell.
     */
    private static List<String> line(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
        return cells;
    }

    @Test
    void scoresAreExportedToAWorkbookAndOnlyUnscoredRowsTakeTheImportedValueAndNote() throws Exception {
        FormView view = FormHost.open("src_scoreexport", 1L, null, null, new SrcScoreExportEdit());
        // The export reports itself as cancelled, and the first recorded line carries the written
        // file's path after its "download: " prefix.
        List<String> shown = BillFormJobsTest.after(view, "op:export");
        assertEquals("operation export: cancelled", shown.get(1));
        String file = shown.get(0).substring("download: ".length());
        // HSSFWorkbook reads the binary .xls format that the export writes.
        try (Workbook book = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals(List.of("供应商", "指标", "指标分值", "扣分项", "*评估值", "评分说明", "得分", "状态", "*(勿改勿删)明细ID"), line(book.getSheetAt(0).getRow(0)));
            // scores keep 4 decimals, index scores drop trailing zeros, zero stays 0
            assertEquals(List.of("供应商甲", "质量", "40", "否", "", "", "3.1416", "评分中", "3001"), line(book.getSheetAt(0).getRow(1)));
            assertEquals(List.of("供应商甲", "价格", "30", "是", "", "", "0", "评分中", "3002"), line(book.getSheetAt(0).getRow(2)));
            // the required headers but the first column are red on grey
            Cell value = book.getSheetAt(0).getRow(0).getCell(4);
            assertEquals(book.getFontAt(value.getCellStyle().getFontIndex()).getColor(), org.apache.poi.ss.usermodel.IndexedColors.RED.getIndex());
            // Fills the first data row's value and note, the fourth data row's value, and a
            // 256-character note on the fifth, one over the 255 limit; the edits are written back
            // to the same file before uploading.
            book.getSheetAt(0).getRow(1).getCell(4).setCellValue("85");
            book.getSheetAt(0).getRow(1).getCell(5).setCellValue("好");
            book.getSheetAt(0).getRow(4).getCell(4).setCellValue("10");
            book.getSheetAt(0).getRow(5).getCell(5).setCellValue("x".repeat(256));
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        // Errors are reported per sheet row counted from 1 with the header as row 1, so the two
        // rejected rows are zero-based rows 4 and 5, yet five rows are still counted as imported.
        assertEquals(List.of("message: 第5行：任务状态为已评标不能导入\n第6行：属性“note”长度不能超过255字节", "success: 导入5行"),
                BillFormJobsTest.after(view, "upload:tbmain:" + file));
        // Only the first entry took the imported 85 and note; the fourth keeps its stored 90 and
        // note rather than the uploaded 10.
        assertEquals(List.of("85", "", "", "90", "", ""), BillFormJobsTest.column(view, "score_entry", "value"));
        assertEquals(List.of("好", "", "", "已评", "", ""), BillFormJobsTest.column(view, "score_entry", "note"));
    }
}
