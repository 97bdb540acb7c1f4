/*
 * Rejects a settings template whose component entries repeat the same business object number,
 * adding one error per data entity that names every repeated row.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SrcSettingTplValidator extends AbstractValidator {

	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject dataE = dataEntity.getDataEntity();
			// 组件分录
			DynamicObjectCollection entryCol = dataE.getDynamicObjectCollection("compentry");
			// Entities with no component rows are skipped without any check.
			if (entryCol == null || entryCol.size() == 0) {
				continue;
			}
			Map<String, Integer> nameMap = new HashMap<>(16);
			// Rows are numbered from 1, and every row advances the count.
			// The first occurrence is never listed; entries A, B, A give a message naming row 3
			// only.
			int currentRow = 1;
			StringBuilder errMess = new StringBuilder();
			Boolean flag = true;
			for (DynamicObject e : entryCol) {
				String name = e.getDynamicObject("component").getString("bizobject.number");
				// Rows whose component has no business object number are never treated as
				// duplicates, but they still take a row number.
				if (name == null) {
					currentRow++;
					continue;
				}
				Integer nName = nameMap.get(name);
				if (nName != null) {// 不为空说明重复存在
					flag = false;
					if (errMess.length() == 0) {
						errMess.append(ResManager.loadKDString("第", "SrcSettingTplValidator_0", "scm-src-opplugin", new Object[]{}))
						.append(currentRow).append(ResManager.loadKDString("行", "SrcSettingTplValidator_1", "scm-src-opplugin", new Object[]{}));
					} else {
						errMess.append(',').append(ResManager.loadKDString("第", "SrcSettingTplValidator_0", "scm-src-opplugin", new Object[]{}))
						.append(currentRow).append(ResManager.loadKDString("行", "SrcSettingTplValidator_1", "scm-src-opplugin", new Object[]{}));
					}
					// The stored count only marks the number as seen; later rows test it for null,
					// not for its value.
					nameMap.put(name, nName + 1);
				} else {
					nameMap.put(name, 1);
				}
				currentRow++;
			}
			// Entries A, A, A produce one error listing rows 2 and 3, followed by the duplicate
			// suffix.
			if (!flag) {
				errMess.append(ResManager.loadKDString(" 分录重复，请修改。", "SrcSettingTplValidator_2", "scm-src-opplugin", new Object[]{}));
				this.addErrorMessage(dataEntity, errMess.toString());
			}
		}
	}

}
