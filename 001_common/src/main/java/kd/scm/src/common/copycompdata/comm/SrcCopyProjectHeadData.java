/*
 * Copies the source project's head into the target object, skipping the context's excluded fields
 * plus source. It then runs the attachment-copy plugin, saves the target and refreshes the parent
 * view.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.List;
import java.util.Set;

import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description：复制项目单头
 */
public class SrcCopyProjectHeadData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        copyProjectHeadData(context);
    }

    protected void copyProjectHeadData(ExtPluginContext context){

        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(context.getTargetObj());
        Set<String> excludedFields = context.getExcludedFields();

        // source is added here, so it is skipped along with the names set by the excluded-fields
        // handler.
        excludedFields.add("source");

        //复制表单信息
        PdsCommonUtils.copyDynamicObjectValue(context.getSourceObj(), context.getTargetObj(), properties, excludedFields, -1);

        // 复制附件
        ExtPluginFactory.executeExtplugin(SrcCopyCompCopyBillAttach.class.getSimpleName(), context, true);

        // 保存数据
        PdsCommonUtils.saveDynamicObjects(context.getTargetObj());

        // 刷新主页面
        PdsCommonUtils.refreshParentView(context.getView());
    }
}
