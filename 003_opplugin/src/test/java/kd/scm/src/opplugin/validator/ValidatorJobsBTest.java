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

/** Validators registered under "<entity>.<operation>", run by the operation host on example/data/validator-b.json. */
class ValidatorJobsBTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        try (InputStream in = Files.newInputStream(Path.of("../example/data/validator-b.json"))) {
            SeedLoader.load(in);
        }
    }

    /** The errors of the operation on the bills; none when it passes. */
    static List<String> op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create()).getErrors();
    }

    @Test
    void gradeRowsSpanARangeAndJoinTheRowAbove() {
        assertEquals(List.of(), op("src_evaluategrade", "save", 1L));
        assertEquals(List.of("行3：考评得分从 应小于 考评得分至\n",
                "行2：本行的“考评得分至” 应等于 上一行的“考评得分从”\n行3：本行的“考评得分至” 应等于 上一行的“考评得分从”\n"),
                op("src_evaluategrade", "save", 2L));
    }

    @Test
    void invitedSuppliersNeedANoteWhenNotInvitedAndOneSupplierPerPackage() {
        assertEquals(List.of(), op("src_invitesupplier", "submit", 1L));
        assertEquals(List.of("  选择供应商分录：2、4行未邀请供应商的备注未填写", "标段(P1)供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"),
                op("src_invitesupplier", "submit", 2L));
        assertEquals(List.of("本项目供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"), op("src_invitesupplier", "submit", 3L));
        assertEquals(List.of(), op("src_itemsupplier", "submit", 1L));
        assertEquals(List.of("标的(钢板)供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"), op("src_itemsupplier", "submit", 2L));
    }

    @Test
    void compareSubmitNeedsAWinnerOnEveryBillAndTheRatesOfForeignQuotes() {
        assertEquals(List.of(), op("src_compare", "submit", 1L));
        assertEquals(List.of("供应商的报价币别与本币的汇率未维护，请先维护汇率表，然后再进行综合计算或提交。明细如下：\n"
                + "报价币别{美元}与本币{人民币}的汇率。\n报价币别{欧元}与本币{人民币}的汇率。"), op("src_compare", "submit", 2L));
        assertEquals(List.of("至少有一个中标供应商", "至少有一个中标供应商"), op("src_compare", "submit", 3L, 4L));
    }

    @Test
    void purchaseListChecksCostDetailsCeilingPricesAndPackageNames() {
        assertEquals(List.of(), op("src_purlist", "submit", 1L));
        assertEquals(List.of("标的3：成本明细未处理\n", "第1行,含税起标价必须大于或等于未税起标价。\n", "第2行标段不能为空\n"),
                op("src_purlist", "submit", 2L));
        assertEquals(List.of("如果存在名称为ByItem的标段，则所有的标段名称必须为：ByItem"), op("src_purlist", "submit", 3L));
        assertEquals(List.of("第2行标段不能为空\n"), op("src_purlist", "submit", 4L));
    }

    @Test
    void expertRegistrationNeedsANewPhoneAndIdNumber() {
        assertEquals(List.of(), op("src_expert", "submit", 1L));
        assertEquals(List.of("该手机号已存在于系统。"), op("src_expert", "submit", 2L));
        assertEquals(List.of("该身份证号已存在于系统。"), op("src_expert", "submit", 3L));
    }

    @Test
    void templateComponentsAreNotRepeatedOnAnyBillOfTheBatch() {
        assertEquals(List.of(), op("pds_bidcomptpl", "save", 1L));
        assertEquals(List.of("第3行,第4行 分录重复，请修改。"), op("pds_bidcomptpl", "save", 2L));
        assertEquals(List.of("第2行 分录重复，请修改。"), op("pds_bidcomptpl", "save", 3L, 4L));
    }

    @Test
    void vieRuleTimesAndSupplierNumbers() {
        assertEquals(List.of(), op("src_vie_rule", "submit", 1L, 4L));
        assertEquals(List.of("最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)"), op("src_vie_rule", "submit", 2L));
        assertEquals(List.of("预计竞价开始时间不能为空。"), op("src_vie_rule", "submit", 3L));
        assertEquals(List.of(), op("src_vie_again", "submit", 1L));
        assertEquals(List.of("中标供应商数量应小于等于竞价最低参与供应商数量"), op("src_vie_again", "submit", 2L));
    }
}
