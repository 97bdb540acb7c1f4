/*
 * Checks which files the quote-bill and tender-bill attachment handlers return for a project, and
 * the content link the early-warning handler puts on its message. Each test reseeds a cleared
 * store. The attachments helper runs only the first handler registered under a name.
 */
package kd.scm.src.common.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.warn.IPdsEarlyWarnHandler;
import kd.scm.pds.common.warn.PdsEarlyWarnContext;

/** Attachment handlers and the early-warning link, loaded by their registered names. */
class AttachAndWarnJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static List<Map<String, Object>> attachments(String name, long billId) {
        // getExtPluginInstancesSingle returns a list, and the helper takes index 0, so at least
        // one handler must be registered under the name.
        List<IPdsAttachHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(name, null);
        PdsAttachContext context = new PdsAttachContext();
        // The tests pass project ids 1 and 2 as the bill id.
        context.setBillId(billId);
        return handlers.get(0).getAttachments(context);
    }

    @Test
    void quoteBillAttachmentsOfAuditedBillsSortedByName() {
        List<Map<String, Object>> files = attachments("SrcQuoteBillAttachHandler", 1L);
        // bill 53 is only saved: its file is left out
        assertEquals(List.of("a.pdf", "b.pdf"), files.stream().map(f -> f.get("name")).collect(Collectors.toList()));
        // Each returned entry carries the handler's type label, checked here on the first entry.
        assertEquals("报价单附件", files.get(0).get("type"));
        // project 2 has only a saved bill
        assertNull(attachments("SrcQuoteBillAttachHandler", 2L));
    }

    @Test
    void tenderBillAttachmentsAreLabelledAsTenderFiles() {
        List<Map<String, Object>> files = attachments("SrcTenderBillAttachHandler", 1L);
        assertEquals(1, files.size());
        assertEquals("tender.pdf", files.get(0).get("name"));
        assertEquals("投标单附件", files.get(0).get("type"));
    }

    @Test
    void earlyWarningLinksTheObjectsFormForDesktopAndMobile() {
        IPdsEarlyWarnHandler handler = (IPdsEarlyWarnHandler) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle("SrcEarlyWarnMessageURLHandler", null);
        PdsEarlyWarnContext context = new PdsEarlyWarnContext();
        context.setDynamicObject(BusinessDataServiceHelper.loadSingle(1L, "src_project"));
        handler.process(context);
        assertEquals("http://localhost:8080/ierp?formId=src_project&pkId=1", context.getMessageInfo().getContentUrl());
        // Desktop and mobile links are expected to be the same string.
        assertEquals(context.getMessageInfo().getContentUrl(), context.getMessageInfo().getMobContentUrl());
        // no object: no message
        PdsEarlyWarnContext empty = new PdsEarlyWarnContext();
        handler.process(empty);
        assertNull(empty.getMessageInfo());
    }
}
