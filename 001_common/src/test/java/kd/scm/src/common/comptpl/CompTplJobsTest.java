package kd.scm.src.common.comptpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.comptpl.PdsCompTplEdit;

/** The qualification bills' template services, driven by the template form plug-in on the form host (as the form command does). */
class CompTplJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static FormView open(String formId, long id, Class<?> service) {
        return FormHost.open(formId, id, Map.of("tplservice", service.getName()), null, new PdsCompTplEdit());
    }

    @Test
    void preQualificationShowsResultComponentsOnlyWithAResultAndSavesBeforeOpening() {
        FormView view = open("src_aptitudeaudit", 9, SrcAptitudeAuditCompTplServiceImpl.class);
        // a stored result exists; opening by package, tender information hidden before the opening
        assertEquals("components: [src_aptitudedetail, src_aptituderesult, src_bidopen_open, src_scoresuggestion]", view.record().get(0));
        FormHost.fire(view, "op:aptopen");
        assertEquals(List.of("operation save: success", "operation aptopen: success"), view.record().subList(1, 3));
    }

    @Test
    void postQualificationOpenedBySupplierShowsTheSupplierOpeningAndAllOpenSavesTwice() {
        FormView view = open("src_aptitudeaudit2", 22, SrcAptitudeAudit2CompTplServiceImpl.class);
        // no result for bill 22: detail and result hidden; opening by supplier
        assertEquals("components: [src_supplier_open]", view.record().get(0));
        int saves = Store.changes().size();
        FormHost.fire(view, "op:allopen");
        assertEquals(saves + 2, Store.changes().size());
        FormHost.fire(view, "set:aptitudetype=2");
        assertEquals("components: [src_supplier_open]", view.record().get(view.record().size() - 1));
    }
}
