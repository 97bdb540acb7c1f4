/*
 * Tests supplier 71's enrolment through EnrollHost.enroll on four seeded projects, checking the
 * returned PdsEnrollContext and the rows the enrolment leaves behind. Each test starts from a
 * cleared Store reloaded from enroll.json, so no test sees another's writes. The rows helper loads
 * one project's rows of an entity for supplier 71, and values pulls one field from each row so
 * whole lists can be compared in load order. The two failing cases are also checked through
 * Store.changes: no change recorded at all, or the recorded deletions that undo the saved rows.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.EnrollHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.enroll.PdsEnrollContext;

/**
 * Supplier 71 enrols: for project 1 (two packages, auto-publishing, one supplier already invited), for
 * project 2 (no auto-publishing), project 3 (no packages), project 4 (auto-publishing, nothing to quote).
 */
class EnrollJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Clearing before loading gives every test the same seed data, which the Store.changes
        // assertions below depend on.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/enroll.json"));
    }

    /**
     * The project field differs by entity: billid on the enrolment, invitation and bid-opening
     * rows, project on tender bills and payments. List.of throws if the loaded array holds a null
     * element.
     */
    private static List<DynamicObject> rows(String entity, long projectId, String projectField) {
        return List.of(BusinessDataServiceHelper.load(entity, "id",
                new QFilter(projectField, "=", projectId).and("supplier.id", "=", 71L).toArray()));
    }

    /**
     * row.get returns the stored value as is, so the expected lists must use the same types
     * (Integer for seq, String for isselect), since equals between Integer and Long is false.
     */
    private static List<Object> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void autoPublishingEnrolmentSelectsInvitesAndPublishesTheSupplier() {
        // Project 1 auto-publishes, so one call must select, invite and publish the supplier and
        // also create the tender bill, the payment, the open-control detail and the plan's actual
        // begin date.
        PdsEnrollContext context = EnrollHost.enroll(1L);
        assertTrue(context.isSucced(), context.getMessage());
        List<DynamicObject> enrolled = rows("src_enrollsupplier", 1, "billid");
        assertEquals(List.of(31L, 32L), enrolled.stream().map(r -> r.getLong("package.id")).collect(Collectors.toList()));
        // one seq for the supplier's rows: the rows of the project before it, plus one
        assertEquals(List.of(2, 2), values(enrolled, "seq"));
        assertEquals(List.of("1", "1"), values(enrolled, "isselect"));
        List<DynamicObject> invited = rows("src_supplierinvite", 1, "billid");
        // The invitation rows continue after the supplier already invited: seq 2 and 3, one per
        // package 31 and 32.
        assertEquals(List.of(2, 3), values(invited, "seq"));
        assertEquals(List.of("1", "1"), values(invited, "ispublish"));
        assertEquals(2, rows("src_bidopensupplier", 1, "billid").size());
        DynamicObject tenderBill = rows("tnd_tenderbill", 1, "project").get(0);
        // The tender bill's entry quantities are compared in entry order, so 10 must come before
        // 4.
        assertEquals(List.of(10, 4), tenderBill.getDynamicObjectCollection("entryentity").stream().map(r -> r.getInt("qty")).collect(Collectors.toList()));
        assertEquals(1, rows("src_payment", 1, "project").size());
        assertEquals(1, Store.all("pds_opencontroldetail").size());
        DynamicObject planRow = Store.find("pds_sourceplan", 801L).getDynamicObjectCollection("entryentity").get(0);
        // The begin date is compared as a string, so the stored date format is part of what is
        // checked.
        assertEquals("2026-12-01 09:00:00", planRow.getString("actbegindate"));
    }

    @Test
    void withoutAutoPublishingOnlyTheEnrolmentIsKeptAndEnrollingAgainReplacesIt() {
        // Enrolling twice checks replacement: after the second call the project still has exactly
        // one enrolment row.
        EnrollHost.enroll(2L);
        PdsEnrollContext context = EnrollHost.enroll(2L);
        // project 2 has no source plan: that error is only logged
        assertTrue(context.isSucced());
        List<DynamicObject> enrolled = rows("src_enrollsupplier", 2, "billid");
        assertEquals(1, enrolled.size());
        // A package id of 0 is expected here, and without auto-publishing no invitation or payment
        // row is made.
        assertEquals(0L, enrolled.get(0).getLong("package.id"));
        assertTrue(rows("src_supplierinvite", 2, "billid").isEmpty());
        assertTrue(rows("src_payment", 2, "project").isEmpty());
    }

    @Test
    void anEnrolmentWithoutPackagesIsRefusedAndSavesNothing() {
        PdsEnrollContext context = EnrollHost.enroll(3L);
        // Project 3 is refused before anything is saved, which is why Store.changes stays empty.
        assertFalse(context.isSucced());
        assertEquals("寻源项目、供应商、标段 不能为空。", context.getMessage());
        assertTrue(Store.changes().isEmpty());
    }

    @Test
    void anAutoPublishingEnrolmentThatMakesNoBillIsUndone() {
        PdsEnrollContext context = EnrollHost.enroll(4L);
        assertFalse(context.isSucced());
        assertEquals("没有自动创建出投标单或报价单。", context.getMessage());
        for (String entity : List.of("src_enrollsupplier", "src_supplierinvite", "src_bidopensupplier")) {
            assertTrue(rows(entity, 4, "billid").isEmpty(), entity);
        }
        // Exactly three deletions are recorded while undoing the rows saved before it turned out
        // no bill could be created.
        assertEquals(3, Store.changes().stream().filter(change -> "deleted".equals(change[0])).count());
    }
}
