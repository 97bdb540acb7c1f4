/*
 * Blocks bid opening when expert sign-ins for qualification review fall short of the configured
 * count. The config F7 entity is chosen from the bill's entity name. validate loads the config
 * rows for the project that require experts, then queries signed-in src_memberclarify rows linked
 * to those config rows. It groups the sign-ins by config id and compares each row's count with
 * expertcount. Only packages returned by SrcBidOpenFacade.getSelectPackageIds are checked. Every
 * shortfall is appended to one message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

public class SrcAptOpenExpertValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {

        // The bill's primary key serves as the project id. A key of 0 returns with no check.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        }
        String entityName = validatorData.getBillObj().getDataEntityType().getName();
        // The default config entity applies to every bill except src_aptitudeaudit2, which uses
        // its own F7 entity.
        String cfgEntityName = "src_aptitudeconfigf7";
        if ("src_aptitudeaudit2".equals(entityName)) {
            cfgEntityName = "src_aptitudeconfig2f7";
        }
        // Only config rows with expertcount above 0 are loaded, so rows that need no experts are
        // never compared.
        QFilter cfgfilter = new QFilter("billid", "=", projectId).and("expertcount",
                ">", 0L);
        String seleltFields = DynamicObjectUtil.getSelectfields(cfgEntityName, false);
        DynamicObject[] cfgRows =
                BusinessDataServiceHelper.load(cfgEntityName, seleltFields, cfgfilter.toArray());
        // No config rows needing experts means nothing to check, and the validation passes.
        if (cfgRows == null || cfgRows.length == 0) {

            return;
        }
        // Collects the config row ids for the IN condition on srcentryid.
        Set<Long> cfgEntryIds =
                Arrays.asList(cfgRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 获取所有专家签到信息
        QFilter signfilter = new QFilter("project.id", "=", projectId)
                .and("srcentryid", "in", cfgEntryIds).and("issignin", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify",
                "srcentryid", signfilter.toArray());

        // Keys are the string form of srcentryid. They match the lookup at cfgRow.getString("id"),
        // so both sides of the map access use strings.
        Map<String, List<DynamicObject>> signMap = rows.stream().collect(
                Collectors.groupingBy(e -> e.getString("srcentryid")));

        Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, entityName);

        StringBuilder message = new StringBuilder();
        for (DynamicObject cfgRow : cfgRows) {
            long packageId = cfgRow.getLong("package.id");
            // Config rows belonging to packages not selected for this opening are skipped.
            if (!selectPackageIds.contains(packageId)) {
                continue;
            }
            String key = cfgRow.getString("id");
            List<DynamicObject> signList = signMap.get(key);
            // A config row with no sign-ins has no map entry and counts as 0. For example,
            // expertcount 3 with 2 signed-in rows gives a shortfall of 2 against 3.
            int expertNum = signList == null ? 0 : signList.size();
            if (expertNum >= cfgRow.getInt("expertcount")) {
                continue;
            }
            String note = SrcClarifyUtils.getScorerNote(cfgRow);
            // The header line is added only once, before the first shortfall line.
            if (message.length() == 0) {
                message.append(ResManager.loadKDString("资审评委签到人数不符合要求，不能开标：\n",
                        "SrcAptOpenExpertValidator_1", "scm-src-opplugin"));
            }
            message.append(String.format(
                    ResManager.loadKDString("%1$s评委签到人数(%2$s), 不符合要求(%3$s)%4$s",
                            "SrcAptOpenExpertValidator_2", "scm-src-opplugin"),
                    note, expertNum, cfgRow.getInt("expertcount"), "\n"));
        }

        // The message is non-blank only when at least one selected package fell short.
        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }

    }

}
