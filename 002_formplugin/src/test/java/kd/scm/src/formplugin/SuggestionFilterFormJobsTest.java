package kd.scm.src.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.formplugin.edit.SrcSupplierFilterEdit;

class SuggestionFilterFormJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/suggestion.json"));
    }

    @Test
    void supplierFilterFollowsTheChosenFieldsAndSavesItsMatchFieldsUnlessAnExtensionIsMissing() {
        FormView view = BillFormJobsTest.open("src_supplierfilter", 1L, null, null, new SrcSupplierFilterEdit());
        BillFormJobsTest.after(view, "set:fieldname=name:0", "set:queryfield=enable:1", "set:valuefield=supplier:1", "op:save");
        assertEquals(List.of("name", "name"), BillFormJobsTest.column(view, "entryentity", "fieldid"));
        assertEquals(List.of("text", "boolean"), BillFormJobsTest.column(view, "entryentity", "queryfieldtype"));
        assertEquals(List.of("text", "basedata"), BillFormJobsTest.column(view, "entryentity", "valuefieldtype"));
        assertEquals("supplier,suppliername", Store.find("src_supplierfilter", 1L).getString("matchfield"));
        view = BillFormJobsTest.open("src_supplierfilter", 2L, null, null, new SrcSupplierFilterEdit());
        assertEquals(List.of("error: 第1行扩展插件kd.scm.src.NoSuchFilter不存在。", "operation save: cancelled"),
                BillFormJobsTest.after(view, "op:save"));
        assertEquals("", Store.find("src_supplierfilter", 2L).getString("matchfield"));
    }
}
