/*
 * Drives the invite-supplier and item-supplier change forms, each opened under a tnd_bidchange
 * parent bill. It fires F7 lookups, field edits and submits, then compares the lines the view
 * records. The form helper opens the parent first, attaches the change form with its plugin and
 * fires each event in order. Before each event it records a "> event" marker, so the expected
 * record interleaves inputs with the plugin's responses. Lines before the first marker come from
 * opening the form itself.
 */
package kd.scm.src.formplugin.bidchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.util.MultiBasedataUtils;

/** Change 1 is on multi-package project 1 (suppliers 91, 92 invited), change 2 is a supplier's (92) on single-package project 2. */
class BidChangeJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        // The path is relative to the working directory, so the seed is found only when tests run
        // from the module folder.
        SeedLoader.load(Path.of("../example/data/bidchange.json"));
    }

    /** As the example's form command: the change form under its parent bill, then the events. */
    private static FormView form(String formId, long id, String parent, long parentId, Object plugin, String... events) {
        // The plugin is passed as Object and cast here, so a wrong type fails at this call with a
        // ClassCastException.
        FormView view = FormHost.open(formId, id, null, FormHost.open(parent, parentId, null, null),
                (kd.bos.form.plugin.AbstractFormPlugin) plugin);
        for (String event : events) {
            // Recording the marker before firing keeps each response directly after the event that
            // caused it.
            view.record("> " + event);
            FormHost.fire(view, event);
        }
        return view;
    }

    @Test
    void inviteChangeOffersPackagesAndSuppliersNotInvitedYet() {
        // Row 0 has no package yet, so its supplier lookup is refused; row 1's lookup excludes
        // supplier 92; submit fails because rows 1 and 2 hold the same data.
        assertEquals(List.of("visible true: package", "mustinput package: true", "visible false: invitesupplier",
                "> f7:supplier:0", "tip: 请先选择标段，再选择供应商。", "f7 supplier: cancelled",
                "> f7:supplier:1", "f7 supplier: filters [(id not in [92])]",
                "> f7:supplieruser:0", "tip: 请先选择供应商。", "f7 supplieruser: cancelled",
                "> op:submit", "operation submit: cancelled: 第1行与第2行数据重复。"),
                form("src_invitesupplier_chg", 1, "tnd_bidchange", 1, new SrcInviteSupplierChgEdit(),
                        "f7:supplier:0", "f7:supplier:1", "f7:supplieruser:0", "op:submit").record());
        // a supplier's change: only that supplier, only packages it is not invited to
        assertEquals(List.of("> f7:supplier:0", "f7 supplier: filters [(id = 92)]", "> f7:package:0", "f7 package: filters [(project = 2 and (id not in [83]))]"),
                form("src_invitesupplier_chg", 2, "tnd_bidchange", 2, new SrcInviteSupplierChgEdit(), "f7:supplier:0", "f7:package:0").record().subList(3, 7));
    }

    @Test
    void inviteChangeKeepsOneAgentAndTheNewSuppliersContact() {
        // Opened without the helper, so no markers are recorded here.
        FormView view = FormHost.open("src_invitesupplier_chg", 1L, null, FormHost.open("tnd_bidchange", 1L, null, null), new SrcInviteSupplierChgEdit());
        // Picking supplier 92 on row 1 fills its contact; flagging row 2 as purchasing agent then
        // clears row 1's flag, leaving one agent.
        FormHost.fire(view, "set:supplier=92:1");
        FormHost.fire(view, "set:ispuragent=true:2");
        assertEquals("李四", view.getModel().getValue("linkman", 1));
        assertEquals(false, view.getModel().getValue("ispuragent", 1));
        FormHost.fire(view, "op:submit");
        // Only the last recorded line is checked, so earlier tips do not affect this assertion.
        assertEquals("operation submit: success", view.record().get(view.record().size() - 1));
        assertEquals(2, view.getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void itemChangeOffersTheInvitedSuppliersByFlowParameter() {
        // The item lookup is limited to project 1, supplier 0 and items other than 12; the
        // supplier lookup on row 1 offers the invited 91 and 92.
        assertEquals(List.of("> f7:purlist:0", "f7 purlist: filters [(project = 1 and (supplier = 0) and (purlist.id not in [12]))]",
                "> f7:supplier:0", "tip: 请先选择标的，再选择供应商。", "f7 supplier: cancelled",
                "> f7:supplier:1", "f7 supplier: filters [(id in [91, 92])]",
                "> op:submit", "operation submit: cancelled: 第1行与第2行数据重复。"),
                form("src_itemsupplier_chg", 1, "tnd_bidchange", 1, new SrcItemSupplierChgEdit(), "f7:purlist:0", "f7:supplier:0", "f7:supplier:1", "op:submit").record());
        // a supplier's change: the supplier is locked and follows the item, into the multi-select field
        FormView view = form("src_itemsupplier_chg", 1, "tnd_bidchange", 2, new SrcItemSupplierChgEdit(), "set:purlist=12:1", "f7:supplier:1");
        assertEquals(List.of("enable false row -1: supplier", "> set:purlist=12:1", "> f7:supplier:1", "f7 supplier: filters []"), view.record());
        // The supplier is a multi-select field, so its ids are read as a set.
        assertEquals(Set.of(92L), MultiBasedataUtils.getBasedataIdSet(view.getModel().getEntryRowEntity("entryentity", 1), "supplier"));
    }
}
