/*
 * Runs the src_demand push operation with the sourcetype variable set to bidding. It checks the
 * projects created, the summary handed back through the interaction context, and each refusal.
 * Seed rows are changed with Store lookups and SaveServiceHelper saves before a push, and created
 * projects are read back with Store.all.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Demand 1 (three items in two scenes) and 4 (temporary push) may be pushed; 2 was rejected, 3 is not audited. */
class DemandPushJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Emptying the store before each reload keeps each test's projects and changed parameters
        // out of the others.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/demand.json"));
    }

    private static OperationResult push(Object... ids) {
        OperateOption option = OperateOption.create();
        // The variable chooses the source type written on each new project, which is read back
        // below as the project's sourcetype number.
        option.setVariableValue("sourcetype", "bidding");
        return OperationServiceHelper.executeOperate("push", "src_demand", ids, option);
    }

    private static List<String> projectNumbers() {
        return Store.all("src_project").stream().map(p -> p.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void pushMakesOneProjectPerSceneWithItsPurchaseList() {
        OperationResult result = push(1L, 4L);
        // The error list is the failure message, so a failing push shows why.
        assertTrue(result.isSuccess(), result.getErrors().toString());
        // The custom show parameter is a string map: a succed flag, a message listing the project
        // numbers, and sceneIds as a JSON object from scene id to project number.
        @SuppressWarnings("unchecked")
        Map<String, String> shown = (Map<String, String>) result.getInteractionContext().getCustShowParameter();
        assertEquals("true", shown.get("succed"));
        // Demands 1 and 4 give three projects, one per scene, numbered XM-0001 to XM-0003 in
        // order.
        assertEquals("已生成寻源立项单：XM-0001,XM-0002,XM-0003", shown.get("message"));
        assertEquals("{\"21\":\"XM-0001\",\"22\":\"XM-0002\",\"23\":\"XM-0003\"}", shown.get("sceneIds"));
        DynamicObject project = Store.all("src_project").get(0);
        assertEquals("bidding", project.getString("sourcetype.number"));
        // The purchase-list template is found by billid equal to the project's pk, and its F7 rows
        // by billid equal to the template's pk; the first project's list has two rows, both in
        // status A.
        DynamicObject purlist = BusinessDataServiceHelper.loadSingle("src_purlistcomptpl", "id",
                new QFilter("billid", "=", project.getPkValue()).toArray());
        assertEquals("src_purlist_tiered", purlist.getString("entitykey"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", "id", new QFilter("billid", "=", purlist.getPkValue()).toArray());
        assertEquals(List.of("电脑:A", "显示器:A"), List.of(rows).stream()
                .map(r -> r.getString("materialnane") + ":" + r.getString("entrystatus")).collect(Collectors.toList()));
    }

    @Test
    void demandsThatAreNotAuditedOrNotApprovedAreRefused() {
        assertEquals(List.of("该项目的决议状态为不通过, 不允许下推正式寻源"), push(2L).getErrors());
        // Store.find returns the stored row. Clearing istemppush and saving it makes demand 4 a
        // pending demand without a temporary push.
        DynamicObject pending = Store.find("src_demand", 4L);
        pending.set("istemppush", false);
        SaveServiceHelper.save(new DynamicObject[] {pending});
        assertEquals(List.of("该项目的决议状态为待评审,须设置为临时下推并填写临时下推原因, 否则不允许下推正式寻源"), push(4L).getErrors());
        // Neither refused push created a project.
        assertTrue(projectNumbers().isEmpty());
        // a refused demand cancels the operation, yet the demands that passed got their projects
        assertEquals(List.of("单据状态不为审核，无法下推寻源立项单"), push(3L, 1L).getErrors());
        // Demand 1's two scenes still gave XM-0001 and XM-0002, despite demand 3's error.
        assertEquals(List.of("XM-0001", "XM-0002"), projectNumbers());
    }

    @Test
    void theDecisionParameterSkipsTheDecisionCheck() {
        // Setting isdecision on app parameter row 1 lets demand 2, refused in the test above, be
        // pushed.
        DynamicObject param = Store.find("bos_appparam", 1L);
        param.set("isdecision", true);
        SaveServiceHelper.save(new DynamicObject[] {param});
        assertTrue(push(2L).isSuccess());
    }

    @Test
    void withoutACodeRuleForProjectsNothingIsPushed() {
        // Deleting the project code rule makes the push refuse with its message before any project
        // is created.
        Store.delete("bos_coderule", 1L);
        assertEquals(List.of("请启用寻源立项的编码规则，否则无法下推。"), push(1L).getErrors());
        assertTrue(projectNumbers().isEmpty());
    }
}
