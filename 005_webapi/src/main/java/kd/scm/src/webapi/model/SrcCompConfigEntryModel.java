/*
 * Carries one field's display rules inside a component configuration response: its field key and
 * whether it is visible, editable and required. The controller fills all four from the matching
 * configuration entry row. The three flags are primitive booleans, so an entry built without
 * setters reports false for each.
 */
package kd.scm.src.webapi.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

@ApiModel
public class SrcCompConfigEntryModel extends CustomApiBaseModel {

	private static final long serialVersionUID = -997870165339622455L;
	
	@ApiParam("字段标识")
	private String fieldKey;
	@ApiParam("是否可见")
	private boolean isVisiable;
	@ApiParam("是否可编辑")
	private boolean isEditable;
	@ApiParam("是否必录")
	private boolean isMustInput;
	
	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public boolean isVisiable() {
		return isVisiable;
	}

	public void setVisiable(boolean isVisiable) {
		this.isVisiable = isVisiable;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean isMustInput() {
		return isMustInput;
	}

	public void setMustInput(boolean isMustInput) {
		this.isMustInput = isMustInput;
	}

}
