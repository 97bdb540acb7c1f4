/*
 * Checks a negotiation request against the scheme linked to the project, only when the sourcing
 * flow's "isNeedNegotiateControl" parameter is on. The scheme comes from the project's
 * "src_project_base" record, and without one nothing is checked. Type "3" allows the request and
 * type "1" rejects it. Type "2" first checks the turns of each selected grid row against the
 * scheme's "count". Any type other than "3" or "1" that gets this far must then list the current
 * bill's business node in the scheme's "biznode" set. Every failure sets succed to false and a
 * message that starts with the scheme name.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;

public class SrcNegotiateVerifyNegScheme implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.verifyNegScheme(context);
    }

    protected void verifyNegScheme(ExtPluginContext context) {

        // The flow id comes from the project's "srctype"; if the parameter is missing it counts as
        // false, and the request passes unchecked.
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
        boolean isNeedNegotiateControl = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
            "pds_flowconfig", sourceFlowId,
            "isNeedNegotiateControl", false, SrmCommonUtil.getPkValue(context.getProjectObj())));

        if (!isNeedNegotiateControl) {
            return;
        }

        StringBuilder message = new StringBuilder();
        DynamicObject negSchemeObj = getNegSchemeObj(context);

        if (null == negSchemeObj) {
            return;
        }

        if ("3".equals(negSchemeObj.getString("negotiatetype"))) {
            // 不限制议价方式
            return;
        }

        if ("1".equals(negSchemeObj.getString("negotiatetype"))) {
            // 不允许议价
            context.setSucced(false);
            message.append(negSchemeObj.getString("name"));
            message.append(ResManager.loadKDString(" 不允许议价。","SrcNegotiateVerifyNegScheme_1", "scm-src-formplugin", new Object[0]));
            context.setMessage(message.toString());
            return;
        }
        // 限制议价轮次和业务节点
        if ("2".equals(negSchemeObj.getString("negotiatetype"))) {
            // The scheme's "count" is the allowed number of negotiations per row; a null or empty
            // result means every selected row is within the limit.
            StringBuilder sb = veriryNegTurns(context, negSchemeObj.getInt("count"));
            if (null != sb && sb.length() > 0) {
                // The message is replaced by the scheme name, a newline and one line per offending
                // row.
                message = new StringBuilder(negSchemeObj.getString("name")).append("\n");
                message.append(sb);
                context.setMessage(message.toString());
                context.setSucced(false);
                return;
            }

        }

        String entityName = context.getBillObj().getDataEntityType().getName();
        // A non-positive node id skips the business-node check, so the request passes.
        long bizNodeId = ExtFilterUtils.getBizNodeId(entityName);

        if (bizNodeId > 0) {
            Set<Long> bizNodeSet = MultiBasedataUtils.getBasedataIdSet(negSchemeObj, "biznode");
            if (!bizNodeSet.contains(bizNodeId)) {
                context.setSucced(false);
                message.append(negSchemeObj.getString("name"));
                message.append(ResManager.loadKDString(" 没有包含当前业务节点，不允许发起议价。", "SrcNegotiateVerifyNegScheme_7", "scm-src-formplugin", new Object[0]));
                context.setMessage(message.toString());
                return;
            }
        }

    }

    public DynamicObject getNegSchemeObj(ExtPluginContext context) {
        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
        // Loads only the "negscheme" field of the project's base record by project id; it returns
        // null when the record or the field is missing.
        DynamicObject baseInfoObj = BusinessDataServiceHelper.loadSingle("src_project_base", "negscheme", qfilter.toArray());
        if (null != baseInfoObj && null != baseInfoObj.get("negscheme")) {
            return baseInfoObj.getDynamicObject("negscheme");
        }
        return null;
    }

    /**
     *  功能描述:限制议价轮次
     *
     * @return :  议价超过限制次数限轮次提示信息
     */
    public StringBuilder veriryNegTurns(ExtPluginContext context , int count) {

        // Returns null when the view has no model; otherwise it returns a builder that is empty
        // when no selected row reaches the limit.
        IFormView view = context.getView();
        IDataModel model = view.getModel();

        if (null == model) {
            return null;
        }

        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");

        StringBuilder sb = new StringBuilder();

        int[] selectRows = entryGrid.getSelectRows();
        // Only rows selected in the grid are checked; unselected rows are never limited.
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            // seq is the 1-based row number shown to the user.
            int seq = index + 1;
            // The stored turns minus one is the number of negotiations already done. For example,
            // turns 3 with count 2 gives 2 >= 2, so that row is reported.
            int turns = Integer.parseInt(model.getValue("turns", index).toString()) - 1;
            String materialnane = model.getValue("materialnane", index).toString();
            if (turns >= count) {
                sb = sb.append(String.format(ResManager
                        .loadKDString("第 %1$s 行--%2$s：已议价次数( %3$s )大于等于允许议价次数( %4$s )，请勿添加到议价单。", "SrcNegotiateVerifyNegScheme_6",
                                "scm-src-formplugin", new Object[0]), seq, materialnane, turns, count))
                        .append('\n');

            }
        }
        return sb;
    }

}
