/*
 * Exercises the web-API controller and query plug-ins against an in-memory store that is emptied
 * and refilled from the webapi.json resource before each test, so every test starts from the same
 * seed rows. Controller calls go through ApiHost.call with a parameter map and come back as a
 * CustomApiResult. Queries go through ApiHost.query with a query plug-in, an optional serializer
 * plug-in, a content type and the request data. The helpers build those calls and reduce the
 * returned row maps to their id values, which the tests compare as ordered lists.
 */
package kd.scm.src.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.ApiHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.webapi.controller.SrcCompConfigController;
import kd.scm.src.webapi.model.SrcCompConfigEntryModel;
import kd.scm.src.webapi.model.SrcCompConfigModel;
import kd.scm.src.webapi.query.SrcDecisionApiQueryPlugin;
import kd.scm.src.webapi.query.SrcProjectApiQueryPlugin;
import kd.scm.src.webapi.query.SrcPurListStandApiQueryPlugin;
import kd.scm.src.webapi.query.SrcPurListStandSerialPlugin;

class WebApiJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Clearing before loading keeps rows written by an earlier test out of the next one;
        // without it the ordered id lists and row counts asserted below could pick up extra rows.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/webapi.json"));
    }

    private static Object getCompConfig(String billId) throws Exception {
        // Only billId varies; the entity key src_project and the component key purlist are fixed
        // for every call.
        return ApiHost.call(SrcCompConfigController.class, "getCompConfig",
                Map.of("billId", billId, "entityKey", "src_project", "compKey", "purlist"));
    }

    @Test
    void compConfigOfTheBillsOrgWithOneEntryPerRow() throws Exception {
        CustomApiResult<?> result = (CustomApiResult<?>) getCompConfig("1");
        // The cast assumes a successful call; the failure case is checked separately with bill 99.
        SrcCompConfigModel model = (SrcCompConfigModel) result.getData();
        assertTrue(result.isStatus());
        assertEquals("ORG7", model.getNumber());
        assertEquals(32L, model.getComconfigId());
        List<SrcCompConfigEntryModel> entries = model.getConfigEntry();
        // Entries come back one per configured row, in row order: price, then qty.
        assertEquals(List.of("price", "qty"), entries.stream().map(SrcCompConfigEntryModel::getFieldKey).collect(Collectors.toList()));
        assertTrue(entries.get(0).isVisiable() && entries.get(0).isEditable() && !entries.get(0).isMustInput());
        // a bill of another org takes the configuration without org
        assertEquals("ANY", ((SrcCompConfigModel) ((CustomApiResult<?>) getCompConfig("2")).getData()).getNumber());
    }

    @Test
    void compConfigOfAnUnknownBillFailsWith400() throws Exception {
        // Bill 99 is absent from the seed, so the controller reports status false with error code
        // 400 and its fixed message instead of throwing.
        CustomApiResult<?> result = (CustomApiResult<?>) getCompConfig("99");
        assertFalse(result.isStatus());
        assertEquals("400", result.getErrorCode());
        assertEquals("取不到单据信息,请确认参数是否正确", result.getMessage());
    }

    private static List<Object> ids(Object rows) {
        // Each row must be a Map; a row without an id key adds null to the list rather than being
        // dropped.
        return ((List<?>) rows).stream().map(row -> ((Map<?, ?>) row).get("id")).collect(Collectors.toList());
    }

    private static Object query(String entity, Object plugin, Map<String, Object> data) {
        // A null data map sends a request with no data key at all, while an empty map still sends
        // an empty data map; the project and decision tests rely on that difference.
        Map<String, Object> reqData = data == null ? Map.of() : Map.of("data", data);
        // With no serializer and no content type the raw row list comes back, which ids then
        // reads.
        return ApiHost.query(entity, (kd.bos.openapi.api.plugin.ApiQueryPlugin) plugin, null, null, reqData);
    }

    @Test
    void projectAndDecisionQueriesHideNotStartedBills() {
        // With a data key present, bill 2 is left out; with no data key (next line) all three
        // bills come back.
        assertEquals(List.of(1L, 3L), ids(query("src_project", new SrcProjectApiQueryPlugin(), Map.of())));
        assertEquals(List.of(1L, 2L, 3L), ids(query("src_project", new SrcProjectApiQueryPlugin(), null)));
        // the decision query also applies the configured extension filter (billstatus C)
        assertEquals(List.of(1L), ids(query("src_decision", new SrcDecisionApiQueryPlugin(), Map.of())));
        assertEquals(List.of(1L, 2L, 3L), ids(query("src_decision", new SrcDecisionApiQueryPlugin(), null)));
    }

    @Test
    void purListQueryOfADecisionFollowsTemplateAndBizOpening() {
        // One plug-in instance serves all four queries, so these assertions hold only if it keeps
        // no state from one query to the next.
        SrcPurListStandApiQueryPlugin plugin = new SrcPurListStandApiQueryPlugin();
        // template attaches the purchase list: the project's rows in status C
        assertEquals(List.of(101L, 102L), ids(query("src_purlistf7", plugin, Map.of("pentitykey", "src_decision", "billid", 1))));
        // before business opening with the flow parameter set: the rows of the component data
        assertEquals(List.of(104L), ids(query("src_purlistf7", plugin,
                Map.of("pentitykey", "src_decision", "billid", 2, "entitykey", "src_purlistcomptpl"))));
        // template without the purchase list: no rows
        assertEquals(List.of(), ids(query("src_purlistf7", plugin, Map.of("pentitykey", "src_decision", "billid", 3))));
        // other bills keep the filter
        assertEquals(4, ids(query("src_purlistf7", plugin, Map.of("pentitykey", "src_project", "billid", 1))).size());
    }

    @Test
    void serialPluginOrdersRowsByOrderby001AndGivesNullForXml() {
        Map<String, Object> data = Map.of("pentitykey", "src_decision", "billid", 1);
        // With a serializer and application/json the result is a string; the regex checks that row
        // 101 comes before row 102.
        Object json = ApiHost.query("src_purlistf7", new SrcPurListStandApiQueryPlugin(), new SrcPurListStandSerialPlugin(),
                "application/json", Map.of("data", data));
        assertTrue(json.toString().matches(".*\"id\":101.*\"id\":102.*"), json.toString());
        // The same serializer gives null for application/xml.
        assertNull(ApiHost.query("src_purlistf7", new SrcPurListStandApiQueryPlugin(), new SrcPurListStandSerialPlugin(),
                "application/xml", Map.of("data", data)));
    }
}
