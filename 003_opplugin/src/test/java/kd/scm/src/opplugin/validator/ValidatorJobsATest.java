package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Validators registered under "<entity>.<operation>", run by the operation host on example/data/validator-a.json. */
class ValidatorJobsATest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        try (InputStream in = Files.newInputStream(Path.of("../example/data/validator-a.json"))) {
            SeedLoader.load(in);
        }
    }

    /** The errors of the operation on the bills; none when it passes. */
    static List<String> op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create()).getErrors();
    }

    @Test
    void applySubmitNeedsAFlowAndAnOrgOnEveryRow() {
        assertEquals(List.of(), op("src_apply", "submit", 1L, 4L));
        assertEquals(List.of("该寻源申请审核后将下推项目启动，寻源流程不允许为空。"), op("src_apply", "submit", 2L));
        assertEquals(List.of("该寻源申请审核后将下推项目启动，申请信息的采购组织不允许为空。"), op("src_apply", "submit", 3L));
    }

    @Test
    void aptitudeConfigByPackageCoversEveryPackage() {
        assertEquals(List.of(), op("src_aptitudeconfig", "submit", 1L));
        assertEquals(List.of("管理按标段，需要设置所有标段的资审方案"), op("src_aptitudeconfig", "submit", 2L));
    }

    @Test
    void bidOpenConfigChecksAttachmentsScorersIndexTypesRatiosAndWeights() {
        assertEquals(List.of(), op("src_bidopen_config", "submit", 1L));
        assertEquals(List.of("评标设置：第1行未上传评标方案(线下)  ", "第1行的评委人数(2), 不符合要求(3)\n",
                "标段(P4)未维护技术评标方案\n标段(P4)未维护商务评标方案\n标段(P3)未维护商务评标方案\n",
                "P3的技术占比之和为50.00，不等于60.00;\n"), op("src_bidopen_config", "submit", 2L));
        assertEquals(List.of("如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分(评委通过评标助手评商务分没有勾选)，则不需要评标，请使用询报价流程。\n",
                "评分设置分录不能为空。"), op("src_bidopen_config", "submit", 3L));
    }

    @Test
    void entryChecksOfOtherBills() {
        assertEquals(List.of(), op("src_bidopen_tender", "submit", 1L));
        assertEquals(List.of("请填写废标原因。"), op("src_bidopen_tender", "submit", 2L));
        assertEquals(List.of(), op("src_purlist", "submit", 1L));
        assertEquals(List.of("这些标包名称重复了，请修改：A"), op("src_purlist", "submit", 2L));
        assertEquals(List.of(), op("src_biddoc_src", "submit", 1L));
        assertEquals(List.of("x.pdf 文件重复了2次\n"), op("src_biddoc_src", "submit", 2L));
        assertEquals(List.of(), op("src_compare_config", "submit", 1L));
        assertEquals(List.of("按标段设置推荐方案，但标段推荐方案为空"), op("src_compare_config", "submit", 2L));
        assertEquals(List.of(), op("src_demand", "submit", 1L));
        assertEquals(List.of("预估未税总金额≥寻源场景未税金额之和。"), op("src_demand", "submit", 2L));
        assertEquals(List.of(), op("src_evaluateexpert", "submit", 1L));
        assertEquals(List.of("待考评专家的专家编码为空，请先选择。"), op("src_evaluateexpert", "submit", 2L));
        assertEquals(List.of(), op("src_evaluateresult", "submit", 1L));
        assertEquals(List.of("考评等级不能为空，请先评分或手工维护考评等级。"), op("src_evaluateresult", "submit", 2L));
    }

    @Test
    void flowBillSubmitNeedsALiveProjectAndHandledUpstreamNodes() throws Exception {
        Store.clear();
        try (InputStream in = Files.newInputStream(Path.of("../example/data/flow.json"))) {
            SeedLoader.load(in);
        }
        assertEquals(List.of(), op("src_bidassess", "submit", 1L));
        assertEquals(List.of("请先审核上游‘评标’节点，否则无法提交。"), op("src_decision", "submit", 1L));
        assertEquals(List.of("项目已终止，不允许提交"), op("src_bidopen", "submit", 2L));
    }
}
