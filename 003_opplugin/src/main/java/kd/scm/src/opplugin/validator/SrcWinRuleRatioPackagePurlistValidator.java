/*
 * Checks, before submit, that the project has no package (ratio type 3) or purlist (other types)
 * without a share-ratio row on the bill. Types 1, 2 and 9 need no check. The project id is the
 * bill's own key, or projectf7's id on src_ratiotypechg bills. The ids in the rows are collected,
 * and src_packagef7 or src_purlistf7 is queried for the project's records whose id is not among
 * them. Each returned name becomes one message line, and any line fails validation.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 提交前校验 分包 做结算明细需要的份额分配比率
 */
public class SrcWinRuleRatioPackagePurlistValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject billObj = validatorData.getBillObj();
		// 项目id
		Long proj_id = SrmCommonUtil.getPkValue(billObj);
		String fieldName = "ratiotype";
		if (billObj.getDataEntityType().getName().equals("src_ratiotypechg")) {
			// On a change bill the project is a referenced object, not the bill itself, and the
			// new type lives in newratiotype.
			proj_id = billObj.getDynamicObject("projectf7").getLong("id");
			fieldName = "newratiotype";
		}
		String ratioType = PdsCommonUtils.object2String(billObj.get(fieldName), "1");
		// 不启用标的做结算明细
        if ("1".equals(ratioType) ||  "9".equals(ratioType)) {
        	return;
        } 
        // Type 2 returns here as well, so only type 3 and the remaining types reach the query
        // below.
        if ("2".equals(ratioType)) {
			return;
		}
        // 必须是 按 标段 或者 ByItem 做结算
        // 标段的话 按照标段 反查，不存在的报错
        QFilter filterProj = new QFilter("project", "=", proj_id);
        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
        StringBuilder mssage = new StringBuilder();
        // 按标段
        if ("3".equals(ratioType)) {
            // Collecting into a set drops rows that share a package, so the filter holds each id
            // once.
            Set<Long> setEntryPacks = entryentity.stream().map(x -> x.getLong("package.id")).collect(Collectors.toSet());
            // "not in" keeps only packages with no row. If the project has packages A, B and C and
            // the rows cover A and C, the query returns B, giving one message line.
            filterProj.and("id", "not in", setEntryPacks);
            DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "packagename", filterProj.toArray());
            for (DynamicObject row : rows) {
            	mssage.append(String.format(ResManager.loadKDString("标段：%1$s", "SrcWinRuleRatioPackagePurlistValidator_0", "scm-src-opplugin", new Object[0]), row.getString("packagename"))).append(ResManager.loadKDString(" 未设置份额分配比率。", "SrcWinRuleRatioPackagePurlistValidator_1", "scm-src-opplugin", new Object[0])).append("\n");
            }
        } else {
            // 标的
            // 将结算明细的分录-标的 如果为空则提示
            Set<Long> setpurlists = entryentity.stream().map(x -> x.getLong("purlist.id")).collect(Collectors.toSet());
            // 标段下，没在结算明细包含的标的列表
            filterProj.and("id", "not in", setpurlists);
            // Only purlist records whose billtype is the character '1' are required to have a row;
            // others are never reported.
            filterProj.and("billtype", "=", Character.valueOf('1'));
            DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "materialnane", filterProj.toArray());
            for (DynamicObject row : rows) {
            	// The field name materialnane is read exactly as spelled, and must match the
            	// query's selected field on the line above.
            	mssage.append(String.format(ResManager.loadKDString("标的：%1$s", "SrcWinRuleRatioPackagePurlistValidator_2", "scm-src-opplugin", new Object[0]), row.getString("materialnane"))).append(ResManager.loadKDString(" 未设置份额分配比率。", "SrcWinRuleRatioPackagePurlistValidator_1", "scm-src-opplugin", new Object[0])).append("\n");
            }
        }
        // A message is set only when something is missing; otherwise validatorData is left as it
        // was.
        if (mssage.length() > 0) {
        	validatorData.setMessage(mssage.toString());
        	validatorData.setSucced(false);
        }
	
	}

}
