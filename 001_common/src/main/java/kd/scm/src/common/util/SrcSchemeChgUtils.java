/*
 * Static helpers that update a sourcing project's records after its scoring scheme changes.
 * updateConfigScheme and updateConfigScorer both follow the same flow. They load the project's
 * config rows whose ids are keys of the given map, copy the new scheme or scorers onto each
 * matched row, set "entrystatus" to "A", and save the loaded rows together. deleteConfigSchemeData
 * removes score results and score tasks that belong to the old schemes of the given packages.
 * updateTenderSupplier and updateEnrollSupplier set one named field to "A" on every supplier row
 * of the given packages. getTemplateNumber reads "number" from an object only when it is a
 * DynamicObject.
 */
package kd.scm.src.common.util;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评分方案变更工具类
 *
 */
public class SrcSchemeChgUtils {

	/**
	 * Map keys are config row ids and each value carries a "newscheme" reference. Rows whose
	 * "newscheme" id is 0 keep their scheme and status, but they are still saved with the rest.
	 */
	public static void updateConfigScheme(String configF7Name, Long projectId, Map<Long, DynamicObject> newAptSchemeMap) {
		QFilter qfilter = new QFilter("billid", "=", projectId);
		qfilter.and("id", "in", newAptSchemeMap.keySet());
		String selectFields = DynamicObjectUtil.getSelectfields(configF7Name, false);
		DynamicObject[] rows = BusinessDataServiceHelper.load(configF7Name, selectFields, qfilter.toArray());

		// When no row matches, nothing is saved.
		if (rows.length == 0) {
			return;
		}

		for (DynamicObject row : rows) {
			DynamicObject obj = newAptSchemeMap.get(row.getLong("id"));
			if (Objects.nonNull(obj)) {
				long newSchemeId = obj.getLong("newscheme.id");
				if (newSchemeId != 0l) {
					row.set("scheme", newSchemeId);
					row.set("entrystatus", "A");
				}
			}
		}
		// Saves every loaded row in one call, including rows that were not changed.
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	public static void deleteConfigSchemeData(String resultF7Name, long projectId, Set<Long> packageIds, Set<Long> oldSchemeIds) {
		// 清除旧方案的评分结果及未完成的评分任务
		QFilter resultFilter = new QFilter("billid", "=", projectId);
		// Results are matched through their "scoretask" reference, so they are deleted before the
		// tasks they point to.
		resultFilter.and("scoretask.package", "in", packageIds);
		resultFilter.and("scoretask.scheme", "in", oldSchemeIds);
		DeleteServiceHelper.delete(resultF7Name, resultFilter.toArray());

		QFilter taskFilter = new QFilter("project", "=", projectId);
		taskFilter.and("package", "in", packageIds);
		taskFilter.and("scheme", "in", oldSchemeIds);
		// Only tasks whose "bizstatus" is not "E" are deleted here, while the result delete above
		// ignores task status.
		taskFilter.and("bizstatus", "!=", "E");
		DeleteServiceHelper.delete("src_scoretask", taskFilter.toArray());
	}
	/**
	 * 获取模板编号，非模板对象时返回null
	 */
	public static String getTemplateNumber(Object templateObj) {
		DynamicObject templateDy = null;
		try {
			Object template = templateObj;
			// Null and any non-DynamicObject value both return null; the catch logs a message and
			// also returns null.
			if (null != template && template instanceof DynamicObject){
				templateDy = (DynamicObject) template;
			}else{
				return null;
			}
		} catch (final Exception e) {
			BizLog.log(ResManager.loadKDString("父页面单据没有模板。", "SrcSchemeChgUtils_0", "scm-src-common"));
			return null;
		}
		String templateNumber = templateDy.getString("number");
		return templateNumber;
	}
	/**
	 * Same flow as updateConfigScheme, but it copies the "newscorer" collection through
	 * PdsCommonUtils.cloneCols into "scorer". A row whose "newscorer" is empty keeps its scorers
	 * and status.
	 */
	public static void updateConfigScorer(String configF7Name, Long projectId,
			Map<Long, DynamicObject> newAptSchemeMap) {
		QFilter qfilter = new QFilter("billid", "=", projectId);
		qfilter.and("id", "in", newAptSchemeMap.keySet());
		String selectFields = DynamicObjectUtil.getSelectfields(configF7Name, false);
		DynamicObject[] rows = BusinessDataServiceHelper.load(configF7Name, selectFields, qfilter.toArray());

		if (rows.length == 0) {
			return;
		}

		for (DynamicObject row : rows) {
			DynamicObject obj = newAptSchemeMap.get(row.getLong("id"));
			if (Objects.nonNull(obj)) {
				DynamicObjectCollection newscorer = (DynamicObjectCollection)obj.get("newscorer");
				if (newscorer.size() != 0) {
					row.set("scorer", PdsCommonUtils.cloneCols(obj, "newscorer"));
					row.set("entrystatus", "A");
				}
			}
		}
		PdsCommonUtils.saveDynamicObjects(rows);
		
	}

	public static void updateTenderSupplier(String fieldName, Long projectId, Set<Long> packageIds) {
		// This filters the project through "billid.id", while updateEnrollSupplier filters on
		// "billid". Every matching bid-opening supplier row gets the field set to "A".
		QFilter qfilter = new QFilter("billid.id", "=", projectId);
		qfilter.and("package.id", "in", packageIds);
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", true);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, qfilter.toArray());
		if (rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			row.set(fieldName, "A");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	public static void updateEnrollSupplier(String fieldName, Long projectId, Set<Long> packageIds) {
		QFilter qfilter = new QFilter("billid", "=", projectId);
		qfilter.and("package.id", "in", packageIds);
		String selectFields = DynamicObjectUtil.getSelectfields("src_enrollsupplier", true);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_enrollsupplier", selectFields, qfilter.toArray());
		if (rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			row.set(fieldName, "A");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
