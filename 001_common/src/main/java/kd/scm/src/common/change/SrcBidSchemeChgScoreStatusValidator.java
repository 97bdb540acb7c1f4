/*
 * Blocks a scheme or scorer change when scorers have already scored the affected entries manually.
 * Entry ids come from the rows of the change object passed in params under src_bidschemechg,
 * keeping only rows that set a new scheme or new scorers. These ids are matched against
 * src_scoreanalyse records. Each distinct package-and-scheme pair found adds one line to the
 * failure message. A missing project or a missing change object fails with no message.
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

public class SrcBidSchemeChgScoreStatusValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // 寻源变更单
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            result.setSuccess(false);
            return result;
        }
        Map<String, Object> params = validateEvent.getParams();
        Object newBidSchemeObj = params.get("src_bidschemechg");
        if (null == newBidSchemeObj) {
            result.setSuccess(false);
            return result;
        }
        DynamicObjectCollection newBidSchemeRows =
            ((DynamicObject) newBidSchemeObj).getDynamicObjectCollection("entryentity");
        // A row with a newscheme id of 0 and an empty newscorer list changes nothing, so its
        // srcentryid is skipped. If no row qualifies, the set stays empty and the "in" condition
        // below matches no records.
        Set<Long> entryIds = new HashSet<>(1);
        for (DynamicObject newBidSchemeRow : newBidSchemeRows) {
            // 变更方案或者评委时才需要判断
            long newSchemeId = newBidSchemeRow.getLong("newscheme.id");
            DynamicObjectCollection newscorer = (DynamicObjectCollection) newBidSchemeRow.get("newscorer");
            if (newSchemeId == 0 && newscorer.size() == 0) {
                continue;
            }
            entryIds.add(newBidSchemeRow.getLong("srcentryid"));
        }
        // The filter matches score records of this project that are scored, not auto-scored,
        // belong to one of the collected entries, and whose parent bill's bizstatus is not E.
        QFilter qfilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(projectObj));
        qfilter.and(new QFilter("scored", "=", "1"));
        qfilter.and(new QFilter("isautoscore", "=", "0"));
        qfilter.and(new QFilter("srcentryid", "in", entryIds));
        qfilter.and("billid.bizstatus", "!=", "E");
        // The existence check runs first, so the full load happens only when there is at least one
        // match. No match means success.
        if (!QueryServiceHelper.exists("src_scoreanalyse", qfilter.toArray())) {
            result.setSuccess(true);
            return result;
        }
        DynamicObject[] scoreAnalyseObj =
            BusinessDataServiceHelper.load("src_scoreanalyse", "billid,package", qfilter.toArray());

        // Both maps are keyed by package name joined to scheme name. For example, package "A" with
        // scheme "S1" gives key "AS1", which maps to "S1" in schemeMap and to "A" in packageMap.
        // Putting a key again writes the same values, so the maps hold one entry per distinct
        // pair.
        Map<String, String> schemeMap = new HashMap<>(1);
        Map<String, String> packageMap = new HashMap<>(1);
        for (int i = 0; i < scoreAnalyseObj.length; i++) {
            String packageName = scoreAnalyseObj[i].getString("package.packagename");
            String schemeName = scoreAnalyseObj[i].getString("billid.scheme.name");
            if (!schemeMap.containsKey(packageName + schemeName) || !schemeMap.containsValue(schemeName)) {
                schemeMap.put(packageName + schemeName, schemeName);
                packageMap.put(packageName + schemeName, packageName);
            }
        }
        StringBuilder errMsg = new StringBuilder();
        Iterator<Entry<String, String>> it = schemeMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            // This key is the joined package-and-scheme string. It serves only to look up the
            // package name in packageMap.
            String packageName = entry.getKey();
            // For multi-package projects, the message names both the package and the scheme.
            // Otherwise it names only the scheme.
            Boolean ismultipackage =
                validateEvent.getObj().getDynamicObject("project").getBoolean("ismultipackage");
            if (ismultipackage) {
                String msg1 = ResManager.loadKDString(
                    "该寻源项目的(%1$s)标段(%2$s)评委已评分，不允许变更方案和评委。",
                    "SrcBidSchemeChgScoreStatusValidator_0", "scm-src-common");
                errMsg.append(String.format(msg1, packageMap.get(packageName), entry.getValue())).append('\n');
            } else {
                String msg = ResManager.loadKDString("该寻源项目的(%1$s)评委已评分，不允许变更方案和评委。",
                    "SrcBidSchemeChgScoreStatusValidator_1", "scm-src-common");
                errMsg.append(String.format(msg, entry.getValue())).append('\n');
            }
        }
        // Reaching this point means at least one scored record matched, so the result always
        // fails, with one newline-terminated line per pair.
        result.setMessage(errMsg.toString());
        result.setSuccess(false);
        return result;
    }

}
