package kd.scm.src.service;

import java.io.Serializable;

/**
 * @description 寻源项目
 */
public interface ISrcProjectBillService extends Serializable{

	/**
	 * 寻源项目生成新项目
	 * @param number 项目编号
 	 * @param org 组织id
 	 * @return 项目id
	 */
	long createProjectId(String number, long org);

	/**
	 * 生成项目内容
	 * @param prjId 项目id
	 */
	void initProjectById(long prjId);
}
