package kd.scm.src.opplugin;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 项目管理表单审核、反审核后更新寻源计划的扩展点，以本接口的简单类名注册处理器。
 * 上下文：billObj 为流程单据，operationKey 为 audit 或 unaudit。
 */
public interface SrcBidCompTplUpdatePlan extends IExtPluginHandler {
}
