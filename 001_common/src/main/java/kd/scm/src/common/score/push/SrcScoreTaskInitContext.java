/*
 * Prepares SrcScoreTaskContext before a score task is pushed. It first chooses the config and
 * result entity keys from the operation and view, then records project id, the supplier-open flag
 * and the selected packages. Next it builds the config filter and loads the matching config rows.
 * When rows exist it fills score type, manage type, the index-class map, the purchase-list
 * switches and either the purchase-list id set or the create-biz-index flag, then asks
 * SrcScoreTaskFacade for already pushed tasks. When none exist it sets a message, marks the
 * context failed, and skips the rest.
 */
package kd.scm.src.common.score.push;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.util.SrcBidAssessUtils;

public class SrcScoreTaskInitContext implements ISrcScoreTaskPush {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext context) {
        // initConfigCompKey runs first inside initContext, because the audit and expert flags it
        // sets steer every later branch here and in SrcScoreTaskGetSupplier.
        initContext(context);
    }

    /**
     * 初始化基本内容
     * 
     * @param context
     */
    protected void initContext(SrcScoreTaskContext context) {
        // 根据传入的操作，设置评分设置、评分结果的实体标识
        initConfigCompKey(context);
        // 初始化一些基础数据
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        context.setProjectId(projectId);
        // The flow-config id from srctype is reused for all four extension parameters read below.
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));// 获取采购流程
        // 是否供应商自主开标
        boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isopenbysupplier", Boolean.FALSE, SrmCommonUtil.getPkValue(context.getBillObj())));
        context.setOpenBySupplier(isOpenBySupplier);
        // 获取已选开标标段信息
        if (context.isExpertEvaluate()) {
            // Expert evaluation always works on the whole bill, given as the single package id 0.
            context.setSelectPackageIds(PdsCommonUtils.buildSet(new Long[] {0l}));// 0表示整个单据
        } else {
            // With no view attached, the selected packages are looked up as for src_bidassess.
            Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getView() == null ? "src_bidassess" : context.getView().getEntityId());
            context.setSelectPackageIds(selectPackageIds);
        }
        
        QFilter qFilter = new QFilter("billid", "=", projectId);
        // 验证标段是否已开标
        // 供应商自主开标或专家考评时，不需要判断标段是否已开标
        if (!context.isOpenBySupplier() && !context.isExpertEvaluate()) {
            if (context.isAptitudeAudit()) {
                // 资格审查：标段已资格开标
                qFilter.and("package.isaptopen", "=", "1");
            } else if (context.isAptitudeAudit2()) {
                // 商务审查：标段已技术开标
                qFilter.and("package.istecopen", "=", "1");
            } else {
                // For other open types, a parallel technical open keeps non-cost indexes and a
                // parallel business open keeps cost indexes. Technical is tested first, so if both
                // hold only non-cost indexes are kept.
                String opentype = context.getBillObj().getString("opentype");
                if ("2".equals(opentype)) {
                    // 商务+技术串行开标
                    qFilter.and("package.istecopen", "=", "1");
                    // With serial opening, src_bidassess scores the non-cost indexes (basetype not
                    // "2") and src_compare the cost ones. Any other entity name gets no index-type
                    // condition.
                    if ("src_bidassess".equals(context.getBillObj().getDataEntityType().getName())) {
                        // 指标不是成本类
                        qFilter.and("indextype.basetype", "!=", "2");
                    } else if ("src_compare".equals(context.getBillObj().getDataEntityType().getName())) {
                        // 指标是成本类
                        qFilter.and("indextype.basetype", "=", "2");
                    }
                    
                } else if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())) {
                    // 指标不是成本类
                    qFilter.and("indextype.basetype", "!=", "2");// 头-指标类型-基类类型
                } else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj())) {
                    // 指标是成本类
                    qFilter.and("indextype.basetype", "=", "2");// 头-指标类型-基类类型
                }
            }
        }
        if (null != context.getSelectedRowDatas() && context.getSelectedRowDatas().size() == 0) {
        }

        // The filter is stored in the context and read back from it for the load, so later steps
        // see the same conditions.
        context.setqFilter(qFilter);
        // 获取评标设置，复杂过滤条件
        String selectFields = DynamicObjectUtil.getSelectfields(context.getConfigCompKeyF7(), false);
        // Config rows come from the F7 key that initConfigCompKey chose.
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(context.getConfigCompKeyF7(), selectFields, context.getqFilter().toArray());
        // An empty load fails the whole context. Score type, maps, switches and already pushed
        // tasks are then left unset.
        if (configObjs == null || configObjs.length == 0) {
            context.setMessage(ResManager.loadKDString("评标设置中没有未下达的记录,不允许下达。", "SrcScoreTaskInitContext_0", "scm-src-common", new Object[0]));
            context.setSucced(false);
        } else {
            // 设置设置单数据
            context.setConfigObjs(configObjs);

            DynamicObject configObj;
            // 获取评分类型
            if (context.isExpertEvaluate()) {
                context.setScoreType(context.getBillObj().getString("scoretype"));
            } else if (context.isAptitudeAudit() || context.isAptitudeAudit2()) {
                context.setScoreType(context.getBillObj().getString("aptitudetype"));
            } else {
                // In the default branch the header is found through the first config row's billid.
                // If queryOne returns null, score type, isBizScore and isByProject are not set
                // here.
                configObj = QueryServiceHelper.queryOne(context.getConfigCompKey(), "scoretype,isbizscore,isbyproject", new QFilter[] {new QFilter("id", "=", configObjs[0].getLong("billid"))});
                if (configObj != null) {
                    context.setScoreType(configObj.getString("scoretype"));
                    context.setBizScore(configObj.getBoolean("isbizscore"));
                    context.setByProject(configObj.getBoolean("isbyproject"));
                }
            }

          
            // 设置单据寻源方式
            String manageType = context.getBillObj().getString("managetype");
            context.setManageType(manageType);
            // 获取指标分类基类
            DynamicObjectCollection rows = QueryServiceHelper.query("src_indexclass", "id,basetype", new QFilter[] {new QFilter("enable", "=", "1")});
            // Maps each enabled index-class id to its row. If an id appeared twice, the first row
            // would be kept.
            Map<Long, DynamicObject> baseTypeMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            context.setBaseTypeMap(baseTypeMap);

            // 技术评分标书供应商采购清单f7处理评分逻辑
            boolean isPushTecByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isPushTecScoreTaskByPurlist", false, context.getProjectId()));// 技术评分下达是否按照供应商采购清单f7的供应商+包号+采购清单
            // The technical purchase-list switch is read in every mode that reaches here.
            context.setPushTecByPurlist(isPushTecByPurlist);
            //商务评分标书供应商采购清单f7处理评分逻辑
            boolean isPushBizByPurlist = false;
            // isBizScore is assigned only by the default score-type branch above, so audit and
            // expert modes see whatever value the context already held.
            if (context.isBizScore()){
                //评分标书中属于商务评分时，才判断此开关
                isPushBizByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isPushBizScoreTaskByPurlist", false, context.getProjectId()));
            }
            context.setPushBizByPurlist(isPushBizByPurlist);
            
            // When either purchase-list switch is on, the purchase-list ids are loaded and
            // isCreateBizIndex is not set here.
            if (isPushBizByPurlist || isPushTecByPurlist) {//有一个为true时，则需要获取供应商采购清单，提供给下一个方法做判断
                getPurlistIdSet(context);
            } else {
                // 是否自动生成商务指标
                boolean isCreateBizIndex = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isCreateBizIndexByQuoteBill", false, context.getProjectId()));// 是否根据供应商报价单对供应商自动生成商务评分指标
                context.setCreateBizIndex(isCreateBizIndex);
            }
            // 获取已下达的评分任务
            SrcScoreTaskFacade.getHasPushScoreTaskSet(context);

        }
    }

    /**
     * 根据不同的步骤初始化评分设置、评分结果、F7
     *
     * @param context
     */
    public void initConfigCompKey(SrcScoreTaskContext context) {
        // 默认的评分标准设置
        context.setConfigCompKey("src_bidopen_config");
        // Defaults serve the plain bid-assess push. Only the result F7 key gets a default;
        // resultCompKey is set only in the audit and expert branches.
        context.setConfigCompKeyF7("src_bidopenconfig");
        // 默认的评分结果
        context.setResultCompKeyF7("src_bidassess_tec");
        if ("pushaptitude".equals(context.getOperation())) {
            // For pushaptitude the view must be non-null. Any entity id other than the two audits
            // keeps the defaults and sets no audit flag.
            if ("src_aptitudeaudit".equals(context.getView().getEntityId())) {
                // 资格评审
                context.setAptitudeAudit(true);
                context.setConfigCompKey("src_aptitudeconfig");
                context.setConfigCompKeyF7("src_aptitudeconfigf7");
                context.setResultCompKey("src_aptituderesult");
                context.setResultCompKeyF7("src_aptituderesultf7");
            } else if ("src_aptitudeaudit2".equals(context.getView().getEntityId())) {
                // 商务评分
                context.setAptitudeAudit2(true);
                context.setConfigCompKey("src_aptitudeconfig2");
                context.setConfigCompKeyF7("src_aptitudeconfig2f7");
                context.setResultCompKey("src_aptituderesult2");
                context.setResultCompKeyF7("src_aptituderesult2f7");
            }
        } else if ("pushevaluate".equals(context.getOperation())) {
            // 专家评分
            context.setExpertEvaluate(true);
            // Expert evaluation is chosen by operation alone, whatever the view.
            context.setConfigCompKey("src_evaluateconfig");
            context.setConfigCompKeyF7("src_evaluateconfigf7");
            context.setResultCompKey("src_evaluateresult");
            context.setResultCompKeyF7("src_evaluateresultf7");
        }
    }
    
    /**
     * 获取供应商采购清单数据，供后续提供的评分任务判断使用，并不是所有场景都使用。
     * @param context
     */
    public void getPurlistIdSet(SrcScoreTaskContext context) {
        QFilter qFilter = new QFilter("project.id", "=", context.getProjectId());
        if (context.getPackageId() > 0l) {
            qFilter.and("package.id", "=", context.getPackageId());
        }
        // supplier > 0 leaves out purchase-list rows with no supplier.
        qFilter.and("supplier", ">", 0);
        //已报价、已开标 才有意义
        qFilter.and(new QFilter("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue()).or("entrystatus", "=", ProjectStatusEnums.OPENED.getValue()));
        //过滤弃标供应商的
        qFilter.and("isdiscarded","=","0");
        //过滤供应商放弃的
        qFilter.and("entrystatus2","!=",ProjectStatusEnums.TERMINATED.getValue());
        //无效的也不要
        qFilter.and("entrystatus2","!=",ProjectStatusEnums.INVALID.getValue());

        //只下达目录和非目录，不下达组合目录
        qFilter.and("billtype","in", PdsCommonUtils.buildSet(new String[] {"2", "4"}));
        
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "supplier.id,package.id,id", qFilter.toArray());
        if(rows.size() > 0){
            // Keys join supplier id, package id and row id with '_'. For example supplier 101,
            // package 5 and row 9001 give "101_5_9001". With no rows the set is not assigned.
            context.setPurlistIdSet(rows.stream().map(e -> e.getString("supplier.id") + '_' + e.getString("package.id") + '_' + e.getString("id")).collect(Collectors.toSet()));
        }
    }
}
