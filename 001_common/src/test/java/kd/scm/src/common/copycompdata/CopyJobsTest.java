/*
 * Tests the project copy in two stages. copyForm opens the copy form, sets the stored project on
 * it and runs the "SrcCopyCompCreateCompEntry" extension plug-in, which fills the list of
 * components to copy. CopyHost.copy then copies from that view and returns the new project.
 * Assertions read the new project, its attachment and the copied component bills from the store,
 * each keyed by the new project's id.
 */
package kd.scm.src.common.copycompdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.CopyHost;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** The project copy, as the copy command runs it: the copy form lists the components, then the copy runs. */
class CopyJobsTest {

    /**
     * Runs before each test so every copy starts from the same seeded projects.
     */
    @BeforeEach
    void seed() throws Exception {
        // Without the clear, copies made by one test would stay in the store and change what find
        // and all return in the next.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static FormView copyForm(long projectId) {
        // The copy form is opened without an id, so its data entity holds nothing until the
        // project is set.
        FormView view = FormHost.open("src_projectcopy", null, null, null);
        // The project must be on the model before the plug-in runs, since the listed components
        // differ by project (7 and 8 give different results).
        view.getModel().getDataEntity().set("project", Store.find("src_project", projectId));
        // The context is built for the "copy" operation from the same view, so the plug-in writes
        // its rows into this form's entry.
        ExtPluginFactory.executeExtplugin("SrcCopyCompCreateCompEntry", ExtPluginFactory.createContext(view, "copy", false), true);
        return view;
    }

    @Test
    void theCopyFormOffersTheProjectsCopyableComponents() {
        FormView view = copyForm(7);
        // managetype 1 drops the item-supplier component, tendertype 1 the supplier selection
        assertEquals(List.of("src_supplier_invite", "src_bidopen_config"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("tmp_bizobject")).collect(Collectors.toList()));
        // The view's record shows both listed rows selected, so each is copied by default.
        assertTrue(view.record().contains("select entryentity: [0, 1]"));
    }

    @Test
    void aProjectIsCopiedWithItsSupplierInviteWhileExcludedFieldsStayEmpty() throws Exception {
        DynamicObject project = CopyHost.copy(copyForm(7));
        // The new project's key is used below to find its copied attachment and components.
        long id = (Long) project.getPkValue();
        // The bid name carries over, while bill number, bid stop date and creator come back null.
        assertEquals("Pumps", project.getString("bidname"));
        assertNull(project.get("billno"));
        assertNull(project.get("stopbiddate"));
        assertNull(project.get("creator"));
        // the project's file is copied onto the new project
        assertTrue(Store.all("bos_attachment").stream().anyMatch(a -> a.getLong("finterid") == id && "plan.pdf".equals(a.getString("fattachmentname"))));
        // The copied invite is stored under the same id as the new project, and it also points
        // back to it.
        DynamicObject invite = Store.find("src_supplier_invite", id);
        assertEquals(id, invite.getLong("project.id"));
        List<DynamicObject> rows = invite.getDynamicObjectCollection("entrysupplier");
        // Both suppliers are copied in their original order, 701 then 702.
        assertEquals(List.of(701L, 702L), rows.stream().map(r -> r.getLong("supplier.id")).collect(Collectors.toList()));
        for (DynamicObject row : rows) {
            // Each copied row is reset to status "A", with its confirm and tender flags cleared
            // and its project switched to the new one.
            assertEquals("A", row.getString("entrystatus"));
            assertNull(row.get("isconfirm"));
            assertNull(row.get("istender"));
            assertEquals(id, row.getLong("project.id"));
        }
        // a ByItem row loses its package
        assertNull(rows.get(1).get("package"));
        // Only the second row loses its package; the first row's package is not checked here.
        assertNull(rows.get(1).get("packagename"));
        // The bid-open configuration is copied with its single entry row.
        assertEquals(1, Store.find("src_bidopen_config", id).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void anInviteThatIsNotRestrictedIsNotCopied() throws Exception {
        // Project 8's invite is listed but skipped during the copy, and the view records it.
        FormView view = copyForm(8);
        DynamicObject project = CopyHost.copy(view);
        assertTrue(view.record().contains("not copied: src_supplier_invite"));
        // No invite exists under the new project's id.
        assertNull(Store.find("src_supplier_invite", project.getPkValue()));
    }
}
