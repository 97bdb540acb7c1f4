/*
 * Blocks bid opening when too few expert judges have signed in. It loads the project's bid-opening
 * config rows that require a positive expert count. It then counts the signed-in clarification
 * members recorded against each config row. Every row whose count falls short is reported under a
 * single header, and nothing is checked for an unsaved project or a project with no such rows.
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

/**
 * 开标评标评审专家签到效验
 */
public class SrcBidOpenExpertValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // The bill's primary key is used as the project id; a value of 0 means the bill has no
        // saved id, so there is nothing to check.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        } else {
            // Config rows with an expert count of 0 are excluded by this filter, so they never
            // require sign-ins.
            QFilter cfgfilter = new QFilter("billid", "=", projectId).and("expertcount", ">", 0L);
            String seleltFields = DynamicObjectUtil.getSelectfields("src_bidopenconfig", false);
            DynamicObject[] cfgRows =
                    BusinessDataServiceHelper.load("src_bidopenconfig", seleltFields, cfgfilter.toArray());

            if (cfgRows == null || cfgRows.length == 0) {
                return;
            }
            // These config row ids restrict the sign-in query to members recorded against these
            // rows.
            Set<Long> cfgEntryIds = Arrays.asList(cfgRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter signfilter = new QFilter("project.id", "=", projectId).and("srcentryid", "in", cfgEntryIds)
                    .and("issignin", "=", "1");
            DynamicObjectCollection rows =
                    QueryServiceHelper.query("src_memberclarify", "srcentryid", signfilter.toArray());
            // Sign-ins are grouped by srcentryid as a string so they can be looked up by each
            // config row's id read as a string; a config row with no sign-ins has no group and
            // counts as 0.
            Map<String, List<DynamicObject>> signMap =
                    (Map<String, List<DynamicObject>>) rows.stream().collect(Collectors.groupingBy(e -> e.getString("srcentryid")));
            StringBuilder message = new StringBuilder();
            for (DynamicObject cfgRow : cfgRows) {
                String key = cfgRow.getString("id");
                List<DynamicObject> signList = signMap.get(key);
                int expertNum = signList == null ? 0 : signList.size();
                // For example, an expertcount of 3 with 2 sign-ins adds a line showing 2 against
                // 3, prefixed by the row's scorer note; 3 or more sign-ins add nothing.
                if (expertNum < cfgRow.getInt("expertcount")) {
                    String note = SrcClarifyUtils.getScorerNote(cfgRow);
                    // The header is written only once, before the first shortfall line.
                    if (message.length() == 0) {
                        message.append(ResManager.loadKDString("评委签到人数不符合要求，不能开标：\n", "SrcBidOpenExpertValidator_1",
                                "scm-src-opplugin", new Object[0]));
                    }
                    message.append(String.format(
                            ResManager.loadKDString("%1$s评委签到人数(%2$s), 不符合要求(%3$s)%4$s", "SrcBidOpenExpertValidator_2",
                                    "scm-src-opplugin", new Object[0]), note, expertNum, cfgRow.getInt("expertcount"), "\n"));
                }

            }

            if (!StringUtils.isBlank(message.toString())) {
                validatorData.setSucced(false);
                validatorData.setMessage(message.toString());
            }

        }

    }
}
