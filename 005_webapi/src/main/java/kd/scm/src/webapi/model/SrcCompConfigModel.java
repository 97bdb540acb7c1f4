/*
 * Response body of the component configuration API, holding the configuration's id, its number and
 * its list of field entries. The controller sets these only when a configuration is found. So in a
 * successful response all three can be null, even though configEntry is marked as required.
 */
package kd.scm.src.webapi.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

@ApiModel
public class SrcCompConfigModel extends CustomApiBaseModel {

	private static final long serialVersionUID = 3546825892607885454L;
	
	@ApiParam("配置id")
	private Long comconfigId;
	@ApiParam("编码")
	private String number;
	@ApiParam(value = "配置分录", position = 8, required = true)
	private List<SrcCompConfigEntryModel> configEntry;
	
	public Long getComconfigId() {
		return comconfigId;
	}
	
	public void setComconfigId(Long comconfigId) {
		this.comconfigId = comconfigId;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public List<SrcCompConfigEntryModel> getConfigEntry() {
		return configEntry;
	}
	
	public void setConfigEntry(List<SrcCompConfigEntryModel> configEntry) {
		this.configEntry = configEntry;
	}

}
