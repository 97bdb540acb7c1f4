package kd.scm.src.common.extplugin;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 评委评分校验的扩展点：评分完成校验通过后，执行注册在本类简单类名下的处理类
 */
public interface SrcValidScorerHandler extends IExtPluginHandler {
}
