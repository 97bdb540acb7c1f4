/*
 * Builds the set of head fields left out when a component is copied and stores it in the context.
 * The head copy step later reads it and adds to it. The names cover ids and parent ids, status
 * fields, creator, modifier and auditor data, source-bill links, sequence numbers, bill number and
 * date, project-management and bidding settings, the change flag and date ranges.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashSet;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @description：设置复制组件时要排除的字段
 */
public class SrcCopyCompGetExcludedFields implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        getExcludedFields(context);
    }

    /**
     * 方法描述：获取复制组件时要排除的表头字段，并写入上下文
     */
    protected void getExcludedFields(ExtPluginContext context) {
        // The set ends with 59 distinct names, so 32 is only a starting capacity. Names added
        // twice, such as srcbillno, srcbilltype and srcbillid, are kept once.
        Set<String> excludedFields = new HashSet<>(32);
        //公共字段
        // 单据id及上级单据id
        excludedFields.add("id");
        excludedFields.add("parentid");
        excludedFields.add("entryparentid");
        excludedFields.add("enrollparentid");
        excludedFields.add("projectf7");
        // 状态
        excludedFields.add("currentnode");
        excludedFields.add("currentnodename");
        excludedFields.add("pentitykey");
        excludedFields.add("pbizstatus");
        excludedFields.add("pbillstatus");
        // entrystatus and costdetail are also the fields that the entry-row handler sets to fixed
        // values on each copied row.
        excludedFields.add("entrystatus");
        excludedFields.add("billstatus");
        excludedFields.add("bidstatus");
        excludedFields.add("bizstatus");
        excludedFields.add("costdetail");
        // 人员相关
        excludedFields.add("creator");
        excludedFields.add("createtime");
        excludedFields.add("modifier");
        excludedFields.add("modifytime");
        // 审核人相关和确认相关
        excludedFields.add("auditor");
        excludedFields.add("auditdate");
        excludedFields.add("cfmstatus");
        excludedFields.add("cfm");
        excludedFields.add("cfmdate");
        //源头项目信息
        excludedFields.add("srcbillno");
        excludedFields.add("sourcebillid");
        excludedFields.add("sourceentryid");
        excludedFields.add("srcbilltype");
        // 项目管理-源头单据
        excludedFields.add("srcbillno");
        excludedFields.add("srcbillid");
        excludedFields.add("srcentryid");
        //序号先不复制
        excludedFields.add("fseq");
        excludedFields.add("seq");
        
        excludedFields.add("template");
        //单据编码不复制
    	excludedFields.add("billno");
        
        // 项目管理
        excludedFields.add("srctype");
        excludedFields.add("managetype");
        excludedFields.add("openstatus");
        excludedFields.add("srcbilltype");
        excludedFields.add("srcbillid");
        excludedFields.add("projectcreator");
        excludedFields.add("projectcreatetime");
        excludedFields.add("isspecial");
        excludedFields.add("billdate"); //单据日期不复制
        excludedFields.add("isbidnotice"); //招标公告不需要复制
        excludedFields.add("isendnotice"); //中标公告不需要复制
        excludedFields.add("isneedinvite");
        excludedFields.add("isneedinvite2");
        excludedFields.add("negscheme");

        // 招投标
        excludedFields.add("agent");
        excludedFields.add("agenttype");
        excludedFields.add("replydate");
        excludedFields.add("stopbiddate");
        excludedFields.add("opendate");
        excludedFields.add("scorer");
        excludedFields.add("expertcount");
        excludedFields.add("sumscore");

        //采购变更不复制
        excludedFields.add("ischanged");
        //日期从,到 不复制
        excludedFields.add("datefrom");
        excludedFields.add("dateto");
        excludedFields.add("proscheme");

        // 公用采购清单
        excludedFields.add("qfilter");

        // The head copy reads the excluded set from the context, so this handler has to run before
        // it for these fields to be skipped.
        context.setExcludedFields(excludedFields);
    }
}
