/*
 * Step contract that receives the generic plugin context and its parameter map rather than a typed
 * context.
 */
package kd.scm.src.common.recommend;

import java.io.Serializable;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 推荐供应商接口：计算排名（paramMap2）或按排名更新邀请供应商
 */
public interface ISrcRecommendSupplier extends Serializable {

    void process(ExtPluginContext context);
}
