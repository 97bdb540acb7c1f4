/*
 * Holds the inputs and the result for generating sourcing projects from source bills in
 * SrcBotpUtils.createProject. The caller sets the entity names, source rows, scene flag and
 * purchase list keys before the call. createProject then fills resultMap with strings for the form
 * to read back.
 */
package kd.scm.src.common.srcbotp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推生成寻源项目的上下文：源单、目标单、采购清单的来源与目标，及返回给界面的结果
 */
public class SrcBotpContext {

	private String sourceBill;
	private String targetBill;
	private List<DynamicObject> sourceObjs;
	/**
	 * Number of a pds_sourcetype record. When non-null, that record is looked up and set as each
	 * project's sourcetype.
	 */
	private String sourceType;
	/**
	 * Copied as entrystatus to every purchase list row that is created.
	 */
	private String entryStatus;
	// 按场景方案生成项目
	private boolean bySceneItem;
	private String purlistSourceBill;
	private String purlistTargetBill;
	/**
	 * Copied to every purchase list header.
	 */
	private String pentitykey;
	/**
	 * Its first element becomes the header entitykey whenever no scene template applies, so it
	 * must hold at least one key in that case.
	 */
	private List<String> entitykeys;
	// 场景方案id → 采购清单模板
	private Map<String, String> sceneEntitykeys = new HashMap<>();
	// title、message、succed、sceneIds
	private Map<String, String> resultMap = new HashMap<>();

	public String getSourceBill() {
		return sourceBill;
	}

	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	public String getTargetBill() {
		return targetBill;
	}

	public void setTargetBill(String targetBill) {
		this.targetBill = targetBill;
	}

	public List<DynamicObject> getSourceObjs() {
		return sourceObjs;
	}

	public void setSourceObjs(List<DynamicObject> sourceObjs) {
		this.sourceObjs = sourceObjs;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getEntryStatus() {
		return entryStatus;
	}

	public void setEntryStatus(String entryStatus) {
		this.entryStatus = entryStatus;
	}

	public boolean isBySceneItem() {
		return bySceneItem;
	}

	public void setBySceneItem(boolean bySceneItem) {
		this.bySceneItem = bySceneItem;
	}

	public String getPurlistSourceBill() {
		return purlistSourceBill;
	}

	public void setPurlistSourceBill(String purlistSourceBill) {
		this.purlistSourceBill = purlistSourceBill;
	}

	public String getPurlistTargetBill() {
		return purlistTargetBill;
	}

	public void setPurlistTargetBill(String purlistTargetBill) {
		this.purlistTargetBill = purlistTargetBill;
	}

	public String getPentitykey() {
		return pentitykey;
	}

	public void setPentitykey(String pentitykey) {
		this.pentitykey = pentitykey;
	}

	public List<String> getEntitykeys() {
		return entitykeys;
	}

	public void setEntitykeys(List<String> entitykeys) {
		this.entitykeys = entitykeys;
	}

	public Map<String, String> getSceneEntitykeys() {
		return sceneEntitykeys;
	}

	public void setSceneEntitykeys(Map<String, String> sceneEntitykeys) {
		this.sceneEntitykeys = sceneEntitykeys;
	}

	/**
	 * Live map with no setter. createProject stores succed as "true" or "false", and sceneIds as a
	 * JSON object mapping scene id to bill number.
	 */
	public Map<String, String> getResultMap() {
		return resultMap;
	}
}
