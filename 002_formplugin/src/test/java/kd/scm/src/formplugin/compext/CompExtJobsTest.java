package kd.scm.src.formplugin.compext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class CompExtJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/compext.json"));
    }

    /** As the example's ext command with --op: the bill's view, the operation's event, the registered handlers. */
    static ExtPluginContext ext(String name, String entity, long id, String opKey) {
        FormView view = FormHost.open(entity, id, null, null);
        ExtPluginContext context = ExtPluginFactory.createContext(view, opKey, true);
        context.setBeforeDoOperationEventArgs(new BeforeDoOperationEventArgs(view));
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    @Test
    void offlineScoringNeedsOneInputScoreAboveZero() {
        BeforeDoOperationEventArgs args = ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 2, "submit").getBeforeDoOperationEventArgs();
        assertEquals(true, args.isCancel());
        assertEquals("线下评分时，评估得分(线下) 不能都为0", args.getCancelMessage());
        assertNull(ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 1, "submit").getBeforeDoOperationEventArgs().getCancelMessage());
        // online scoring is not checked
        assertEquals(false, ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 3, "submit").getBeforeDoOperationEventArgs().isCancel());
    }
}
