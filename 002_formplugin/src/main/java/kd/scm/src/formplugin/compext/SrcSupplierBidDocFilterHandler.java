/*
 * Looks up the extension filter configured for src_biddoctplf7 on this view. When there is one,
 * the context's filters are set to the project's documents combined with it.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 供应商投标文件的过滤条件：扩展过滤(pds_extfilter)为投标文件(src_biddoctplf7)配置了条件时，取项目下符合条件的文件
 */
public class SrcSupplierBidDocFilterHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", "src_biddoctplf7", context.getView(), null);
        // Without a configured filter, the context's filters are left untouched.
        if (null != qfilter) {
            context.setQfilters(new QFilter("project", "=", context.getProjectId()).and(qfilter));
        }
    }
}
