/*
 * Selects the rows a score task is pushed to, and either stores them through setTenderSuppliers or
 * marks the package failed with a message. process picks the source. Expert evaluation loads
 * experts. An automatic qualification or business review with no selected rows loads enrolled,
 * invited or quoting suppliers by the bill's supplier type. Every other case loads bid-open
 * supplier rows. Each supplier loader starts from the context's project id, adds a package
 * condition when the package id is positive, passes its filter to getSupplierUnPushFilter, and
 * loads through BusinessDataServiceHelper. The context flags must already be filled, as
 * SrcScoreTaskInitContext does.
 */
package kd.scm.src.common.score.push;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreTaskContext;

public class SrcScoreTaskGetSupplier implements ISrcScoreTaskPush {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext context) {
        // The flow-config id comes from the bill's srctype, so the extension parameter below is
        // read per sourcing flow and bill.
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));
        // ismanualscoretask defaults to false. When it is true, a qualification review skips the
        // supplier-type lookup and falls through to getTenderSuppliers.
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false, SrmCommonUtil.getPkValue(context.getBillObj())));
        // Expert evaluation is tested first, so an expert push never reaches any supplier loader,
        // whatever the audit flags say.
        if (context.isExpertEvaluate()) {
            // 获取专家
            getExperts(context);
        } else if ((context.isAptitudeAudit() || context.isAptitudeAudit2()) && !isManualScoreTask && (null == context.getSelectedRowDatas() || context.getSelectedRowDatas().size() == 0)) {
            // The type-based lookup applies only without a selection. For example, an aptitude
            // audit that is not manual with zero selected rows comes here; the same audit with
            // three selected rows goes to getTenderSuppliers, which restricts the result to those
            // row ids.
            getAptitudeSuppliers(context);
        } else {
            // 获取供应商
            getTenderSuppliers(context);
        }
    }

    /**
     * 资格审查时，按单据的供应商类型获取报名供应商/邀请供应商/投标供应商。
     * 
     * @param context
     */
    private void getAptitudeSuppliers(SrcScoreTaskContext context) {
        // suppliertype must not be null, because a switch on a null String throws
        // NullPointerException.
        String suppliertype = context.getBillObj().getString("suppliertype");
        switch (suppliertype) {
            case "1":// 获取符合资格文件的报名供应商
                getEnrollSuppliers(context);
                break;
            case "2":// 获取邀请供应商
                getInviteSuppliers(context);
                break;
            case "3":// 获取文件递交的供应商
                getQuoteSuppliers(context);
                break;
            // Any value other than "1", "2" or "3" is handled the same as "3".
            default:// 未递交，获取投标供应商
                getQuoteSuppliers(context);
                break;
        }
    }

    /**
     * 获取回标供应商 或获取投标供应商
     * 
     * @param context
     */
    protected void getTenderSuppliers(SrcScoreTaskContext context) {
        // 首先处理过滤条件
        /***
         * 项目id
         * 标段id
         * 是否投标
         * 已开标供应商
         * 去除弃标供应商
         */
        QFilter baseFilter = new QFilter("billid", "=", context.getProjectId());
        // A package id of 0 or less means the whole project, so no package condition is added.
        if (context.getPackageId() > 0l) {
            baseFilter.and("package.id", "=", context.getPackageId());
        }
        baseFilter.and("istender", "=", "1");
        // Discard and qualification conditions go on tenderFilter while baseFilter keeps project,
        // package and tender conditions, so the empty-result branch can reuse baseFilter with
        // isdiscard = 1.
        QFilter tenderFilter = new QFilter("isdiscard", "=", "0");
        tenderFilter.and(baseFilter);
        tenderFilter.and("isaptitude", "!=", "2");

        // 供应商自主开标时，需要考虑是否已开标的情况
        if (context.isOpenBySupplier()) {
            // For a supplier-opened bid, a qualification review needs the supplier's
            // qualification-open flag. A business review and every other mode need the
            // technical-open flag.
            if (context.isAptitudeAudit()) {
                baseFilter.and("isaptopen", "=", "1");
            } else if (context.isAptitudeAudit2()) {
                baseFilter.and("istecopen", "=", "1");
            } else {
                // 供应商自主开标的情况,只需要根据技术开标进行判断
                baseFilter.and("istecopen", "=", "1");
            }
        }
        getSupplierUnPushFilter(context, baseFilter);
        // 如果有选中的行，按选中行过滤
        if (null != context.getSelectedRowDatas() && context.getSelectedRowDatas().size() > 0) {
            // Ids are read from each selected row's id field and matched against the loaded rows'
            // id.
            Set<Long> idSet = context.getSelectedRowDatas().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            baseFilter.and("id", "in", idSet);
        }
        // 加载数据
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
        DynamicObject[] tenderSuppliers = BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, tenderFilter.toArray());
        // Nothing loadable does not always mean nothing exists. If rows matching the same base
        // conditions were discarded, the config entry is set to TERMINATED so the package reads as
        // ended rather than merely empty.
        if (tenderSuppliers == null || tenderSuppliers.length == 0) {
            // 标段没有投标供应商
            // 修改条件，重新获取。用于区分是否弃标。
            QFilter discardFilter = new QFilter("isdiscard", "=", "1").and(baseFilter);
            if (QueryServiceHelper.exists("src_bidopensupplier", discardFilter.toArray())) {
                // 如果存在弃标记录，设置状态
                context.getConfigObj().set("entrystatus", ProcessStatusEnums.TERMINATED.getValue());
            }
            // The package is marked failed in both empty cases, with the same message.
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("标段(%1$s)没有回标供应商，或已下达，请用重新下达试试。", "SrcScoreTaskGetSupplier_4", "scm-src-common", new Object[0]), context.getPackageName()));
        } else {
            context.setTenderSuppliers(tenderSuppliers);
        }

    }

    /**
     * 获取符合资格的报名供应商
     * 
     * @param context
     */
    protected void getEnrollSuppliers(SrcScoreTaskContext context) {
        // 首先处理过滤条件
        QFilter baseFilter = new QFilter("billid", "=", context.getProjectId());
        if (context.getPackageId() > 0l) {
            // Enrollment rows may belong to the whole project with package 0, so they match the
            // chosen package or 0.
            baseFilter.and(new QFilter("package", "=", context.getPackageId()).or("package", "=", 0l));
        }

        // 过滤资格审查结果为不通过的供应商
        baseFilter.and("isaptitude", "!=", "2");
        // Rows that are discarded or failed qualification (isaptitude "2") are left out.
        baseFilter.and("isdiscard", "=", "0");
        getSupplierUnPushFilter(context, baseFilter);

        // 加载数据
        String selectFields = DynamicObjectUtil.getSelectfields("src_enrollsupplier", false);
        DynamicObject[] enrollSuppliers = BusinessDataServiceHelper.load("src_enrollsupplier", selectFields, baseFilter.toArray());
        // An empty load fails the package rather than the whole push.
        if (enrollSuppliers == null || enrollSuppliers.length == 0) {
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("标段(%1$s)没有报名供应商，或已下达，请用重新下达试试。", "SrcScoreTaskGetSupplier_5", "scm-src-common", new Object[0]), context.getPackageName()));
        } else {
            context.setTenderSuppliers(enrollSuppliers);
        }

    }

    /**
     * 获取邀请供应商
     * 
     * @param context
     */
    protected void getInviteSuppliers(SrcScoreTaskContext context) {
        // 首先处理过滤条件
        QFilter baseFilter = new QFilter("billid", "=", context.getProjectId());
        if (context.getPackageId() > 0l) {
            // As with enrollment, invitations bound to package 0 count for every package of the
            // project.
            baseFilter.and(new QFilter("package", "=", context.getPackageId()).or("package", "=", 0l));
        }

        // 过滤资格审查结果为不通过的供应商
        baseFilter.and("isaptitude", "!=", "2");
        baseFilter.and("isdiscard", "=", "0");
        getSupplierUnPushFilter(context, baseFilter);

        // 加载数据
        String selectFields = DynamicObjectUtil.getSelectfields("src_supplierinvite", false);
        // Invitation rows are filtered only by project, package, qualification and discard state,
        // with no open flags.
        DynamicObject[] inviteSuppliers = BusinessDataServiceHelper.load("src_supplierinvite", selectFields, baseFilter.toArray());
        if (inviteSuppliers == null || inviteSuppliers.length == 0) {
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("标段(%1$s)没有邀请供应商，或已下达，请用重新下达试试。", "SrcScoreTaskGetSupplier_6", "scm-src-common", new Object[0]), context.getPackageName()));
        } else {
            context.setTenderSuppliers(inviteSuppliers);
        }

    }

    /**
     * 获取投标供应商
     * 
     * @param context
     */
    protected void getQuoteSuppliers(SrcScoreTaskContext context) {
        // 首先处理过滤条件
        /***
         * 项目id
         * 标段id
         * 已开标供应商
         * 去除弃标供应商
         */
        QFilter baseFilter = new QFilter("billid", "=", context.getProjectId());
        if (context.getPackageId() > 0l) {
            baseFilter.and("package.id", "=", context.getPackageId());
        }
        // 已开标供应商
        SrcBidOpenFacade.addSupplierOpenFilter(baseFilter);
        // 供应商自主开标时，需要考虑是否已开标的情况
        if (context.isOpenBySupplier()) {
            // Unlike getTenderSuppliers, no open flag is added here for modes other than the two
            // reviews, and istender is not required.
            if (context.isAptitudeAudit()) {
                baseFilter.and("isaptopen", "=", "1");
            } else if (context.isAptitudeAudit2()) {
                baseFilter.and("istecopen", "=", "1");
            }
        }
        getSupplierUnPushFilter(context, baseFilter);
        // 如果有选中的行，按选中行过滤
        if (null != context.getSelectedRowDatas() && context.getSelectedRowDatas().size() > 0) {
            Set<Long> idSet = context.getSelectedRowDatas().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            baseFilter.and("id", "in", idSet);
        }

        // The not-discarded condition wraps every baseFilter condition, the row selection
        // included.
        QFilter quoteFilter = new QFilter("isdiscard", "=", "0").and(baseFilter);

        // 加载数据
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
        DynamicObject[] quoteSuppliers = BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, quoteFilter.toArray());
        if (quoteSuppliers == null || quoteSuppliers.length == 0) {
            // Failing here sets only package success; the outer success flag is left as it was.
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("标段(%1$s)没有已投标或已报价供应商，或已下达，请用重新下达试试。", "SrcScoreTaskGetSupplier_7", "scm-src-common", new Object[0]), context.getPackageName()));
        } else {
            context.setTenderSuppliers(quoteSuppliers);
        }

    }

    /**
     * 专家评标，获取专家
     * 
     * @param context
     */
    protected void getExperts(SrcScoreTaskContext context) {
        // Experts are matched by project and by isevaluatepush = "0" (not yet pushed). No package
        // or selection condition applies.
        QFilter baseFilter = new QFilter("billid", "=", context.getProjectId());
        baseFilter.and("isevaluatepush", "=", "0");
        String selectFields = DynamicObjectUtil.getSelectfields("src_evaluateexpertf7", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_evaluateexpertf7", selectFields, baseFilter.toArray());
        if (rows == null || rows.length == 0) {
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("没有待考评专家，或已下达，请用重新下达试试。", "SrcScoreTaskGetSupplier_8", "scm-src-common", new Object[0]), context.getPackageName()));
        } else {
            // Experts are stored through setTenderSuppliers, the slot the supplier loaders fill,
            // so the context holds one result whichever source ran.
            context.setTenderSuppliers(rows);
        }
    }


    /**
     * 获取供应商下达过滤条件
     * 
     * @param context
     * @param baseFilter
     */
    public void getSupplierUnPushFilter(SrcScoreTaskContext context, QFilter baseFilter) {
        if (context.isAptitudeAudit() || context.isAptitudeAudit2() || "4".equals(context.getBillObj().getString("opentype"))) {

        } else if ("2".equals(context.getBillObj().getString("opentype"))) {

        } else {

        }
    }
}
