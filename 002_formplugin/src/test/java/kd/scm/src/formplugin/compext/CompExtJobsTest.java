/*
 * Runs registered extension plugins by name against bills from the compext seed. It checks their
 * effects on operation arguments, stored records, the view's record and the temp file cache. The
 * ext helper opens a bill view and selects entry rows when any are given. It then builds a context
 * for an operation key, attaches fresh BeforeDoOperationEventArgs and executes the named plugin.
 * Tests read back the cancel flag, success flag or recorded lines. Other helpers list the entries
 * in zipped downloads and load src_bidassess_doc entries under a chosen parent page, either
 * through its edit plugin or through the attachment handler with given document types.
 */
package kd.scm.src.formplugin.compext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.formplugin.comp.SrcBidAssessDocEdit;

class CompExtJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        // Relative path, so the module folder must be the working directory.
        SeedLoader.load(Path.of("../example/data/compext.json"));
    }

    /** As the example's ext command with --op: the bill's view, the operation's event, the registered handlers. */
    static ExtPluginContext ext(String name, String entity, long id, String opKey, int... rows) {
        FormView view = FormHost.open(entity, id, null, null);
        // Rows are selected only when given; with none, handlers that act on selected rows see an
        // empty selection.
        if (rows.length > 0) {
            ((EntryGrid) view.getControl("entryentity")).selectRows(rows, 0);
        }
        ExtPluginContext context = ExtPluginFactory.createContext(view, opKey, true);
        // The arguments are set before execution because validators cancel through them, and tests
        // read the result back from the context.
        context.setBeforeDoOperationEventArgs(new BeforeDoOperationEventArgs(view));
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    @Test
    void offlineScoringNeedsOneInputScoreAboveZero() {
        // Bill 2 is scored offline with every input score zero, so submit is cancelled; bill 1
        // passes with no cancel message.
        BeforeDoOperationEventArgs args = ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 2, "submit").getBeforeDoOperationEventArgs();
        assertEquals(true, args.isCancel());
        assertEquals("线下评分时，评估得分(线下) 不能都为0", args.getCancelMessage());
        assertNull(ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 1, "submit").getBeforeDoOperationEventArgs().getCancelMessage());
        // online scoring is not checked
        assertEquals(false, ext("SrcBidassessTecsumInputscoreValidator", "src_bidassess_tecsum", 3, "submit").getBeforeDoOperationEventArgs().isCancel());
    }

    @Test
    void batchPublishCreatesFirstTurnBillsOfTheSelectedSuppliersAndFlagsThem() {
        // Rows 0 and 1 are selected, so exactly two first-turn ("00") bills are created and only
        // suppliers 201 and 202 are flagged.
        ExtPluginContext context = ext("SrcBatchPublishTenderBill", "src_bidopen_tender", 1, "bidpublish", 0, 1);
        assertEquals("message: 发标处理成功，共发布(2)张单据", ((FormView) context.getView()).record().get(1));
        assertEquals(2, QueryServiceHelper.query("tnd_tenderbill", "id", new QFilter("turns", "=", "00").toArray()).size());
        assertEquals(List.of("1", "1", "0"), List.of(201L, 202L, 203L).stream()
                .map(id -> BusinessDataServiceHelper.loadSingle(id, "src_bidopensupplier").getString("isbidpublish")).collect(Collectors.toList()));
        // A viepublish run on row 2 sets the separate isviepublish flag on supplier 203.
        context = ext("SrcBatchPublishTenderBill", "src_bidopen_tender", 1, "viepublish", 2);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(203L, "src_bidopensupplier").getString("isviepublish"));
        // project 2 has no purchase list: no bill, no flag
        context = ext("SrcBatchPublishTenderBill", "src_bidopen_tender", 2, "bidpublish", 0);
        // The failure message is reported and supplier 204 stays unflagged.
        assertEquals("message: 发标处理失败", ((FormView) context.getView()).record().get(1));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(204L, "src_bidopensupplier").getString("isbidpublish"));
    }

    /**
     * The url is a key into the temp file cache; entry names are returned in archive order.
     */
    private static List<String> zipEntries(String url) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().get(url)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void batchDownloadZipsTheRowsAttachmentsSplitAtTheSizeLimit() throws Exception {
        // The file service reads attachments relative to this directory; the finally block clears
        // it so later tests do not inherit it.
        System.setProperty("fileservice.dir", "..");
        try {
            ExtPluginContext context = ext("SrcBatchDownloadDocHandler", "src_biddocdownload", 1, null);
            assertEquals(true, context.isSucced());
            // Download urls are collected in the order the handler recorded them, one per zip.
            List<String> downloads = ((FormView) context.getView()).record().stream().filter(line -> line.startsWith("download: ")).map(line -> line.substring("download: ".length()))
                    .collect(Collectors.toList());
            // 1 MB at most: the two 600 KB files, then the last one
            assertEquals(List.of("(1)S1-商务文件/s1-biz.txt", "(2)S2-报价文件-P1/s2-quote.txt"), zipEntries(downloads.get(0)));
            assertEquals(List.of("(2)S2-报价文件-P1/s2-biz.txt"), zipEntries(downloads.get(1)));
            // Bill 2 yields no download, so the handler reports failure.
            assertEquals(false, ext("SrcBatchDownloadDocHandler", "src_biddocdownload", 2, null).isSucced());
        } finally {
            System.clearProperty("fileservice.dir");
        }
    }

    @Test
    void bidAssessDocPageLoadsBidEnrolmentAndQuoteAttachmentsOnceItsSideIsOpened() {
        // Opened under assessment page 1 with the edit plugin, so entries and panel attachments
        // load as the page opens.
        FormView view = FormHost.open("src_bidassess_doc", 1L, null, FormHost.open("src_bidassess", 1L, null, null), new SrcBidAssessDocEdit());
        // technical side opened: opened non-business documents, then the enrolment row with an attachment; two quote files
        assertEquals(List.of(502L, 505L, 701L), srcEntryIds(view));
        // Two quote files reach the attachment panel, and the close and purlist controls are
        // hidden.
        assertEquals(List.of("visible false: close", "attachments attachmentpanel: 2", "visible false: purlist"), view.record());
        // the compare page's document filter (types 3, 4): no enrolment rows
        view = FormHost.open("src_bidassess_doc", 1L, null, FormHost.open("src_compare", 1L, null, null), new SrcBidAssessDocEdit());
        assertEquals(List.of(501L, 502L), srcEntryIds(view));
        // project 2: no package opened technically, nothing loaded
        view = FormHost.open("src_bidassess_doc", 2L, null, FormHost.open("src_bidassess", 2L, null, null), new SrcBidAssessDocEdit());
        // With nothing loaded, only the close control is hidden and no attachment line is
        // recorded.
        assertEquals(List.of(), srcEntryIds(view));
        assertEquals(List.of("visible false: close"), view.record());
    }

    private static List<Long> srcEntryIds(FormView view) {
        // Returns each entry row's source entry id in row order, so order matters in the
        // assertions.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("srcentryid")).collect(Collectors.toList());
    }

    /**
     * Opened without the edit plugin, so the named handler alone fills the entries; null compKeys
     * means no caller-given document types.
     */
    private static List<Long> bidDocs(String parent, Set<String> compKeys) {
        FormView view = FormHost.open("src_bidassess_doc", 1L, null, FormHost.open(parent, 1L, null, null));
        ExtPluginContext context = ExtPluginFactory.createContext(view, null, true);
        context.setCompKeys(compKeys);
        ExtPluginFactory.executeExtplugin("SrcSupplierBidDocAttachHandler", context, true);
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("srcentryid")).collect(Collectors.toList());
    }

    @Test
    void bidDocsOfParallelOpeningAreSplitIntoTechnicalAndBusinessOnes() {
        // opened documents with attachments, in the configured order (type descending)
        assertEquals(List.of(502L, 505L), bidDocs("src_bidassess", null));
        assertEquals(List.of(501L), bidDocs("src_compare", null));
        // the caller's document types: any status without open control
        assertEquals(List.of(504L, 505L), bidDocs("src_bidassess", Set.of("1")));
    }
}
