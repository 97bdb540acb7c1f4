/*
 * Drives opening of a negotiation bill. createContext gathers component rows and the round's quote
 * bills into a SrcNegOpenContext. negAutoOpenVerify checks that the bill is not yet opened and has
 * rows. negOpenHandle runs the registered prepare steps and then the handler steps over one shared
 * context. negDetailsHandle moves quoted price-list rows of the same project and turns to opened
 * and then refreshes the project's open status. Extension steps are looked up by interface simple
 * name, so registrations must use those names.
 */
package kd.scm.src.common.negopen;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 议价开标公共服务：开标校验、开标处理（准备与处理步骤按接口名注册）、开标明细处理
 */
public class SrcNegOpenFacade {

    /**
     * 议价单的开标上下文：项目、轮次、议价方式，格式数据及其议价明细，本轮报价单
     */
    public static SrcNegOpenContext createContext(DynamicObject negBillObj) {
        SrcNegOpenContext context = new SrcNegOpenContext();
        context.setNegBillObj(negBillObj);
        // The project id and turns read here also form the quote-bill filter at the end of this
        // method.
        context.setProjectId(negBillObj.getLong("project.id"));
        context.setTurns(negBillObj.getString("turns"));
        String negotiateType = negBillObj.getString("negotiatetype");
        context.setNegotiateType(negotiateType);
        // Offline is true only for the two offline negotiation types, purchase list or package;
        // any other type, or null, counts as online.
        context.setOffline(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(negotiateType)
                || SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(negotiateType));
        for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(negBillObj)) {
            DynamicObject compObj = TemplateUtil.getComponentData(negBillObj.getString("id"), compKey);
            // Components with no stored data or with no rows are skipped, so they never enter the
            // component map or the row lists.
            if (compObj == null) {
                continue;
            }
            DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
            if (rows.isEmpty()) {
                continue;
            }
            context.getCompKey_compObjMap().put(compKey, compObj);
            context.getNegEntryRows().addAll(rows);
            // Ids are appended in the same order as the rows, which keeps the id list aligned with
            // the row list.
            rows.forEach(row -> context.getNegEntryIds().add(row.getPkValue()));
        }
        QFilter quoteFilter = new QFilter("project", "=", context.getProjectId()).and("turns", "=", context.getTurns());
        // Only the id field of each quote bill is loaded; a step that needs other quote fields has
        // to load them itself.
        context.setQuotebillObjs(BusinessDataServiceHelper.load("tnd_quotebill", "id", quoteFilter.toArray()));
        return context;
    }

    /**
     * 自动开标校验：通过时返回 succed，否则返回原因
     */
    public static String negAutoOpenVerify(DynamicObject negBillObj) {
        // An already-opened bill is rejected before any component data is loaded.
        if (negBillObj.getBoolean("isquotebidopen")) {
            return ResManager.loadKDString("议价单已开标。", "SrcNegOpenFacade_0", "scm-src-common", new Object[0]);
        }
        // Builds a full context, quote-bill load included, only to test for rows; the result is
        // empty when no component held any row.
        if (createContext(negBillObj).getNegEntryRows().isEmpty()) {
            return ResManager.loadKDString("议价单没有议价明细。", "SrcNegOpenFacade_1", "scm-src-common", new Object[0]);
        }
        // Success returns the literal succed; every failure returns a localized message instead.
        return "succed";
    }

    /**
     * 议价开标：先执行注册的准备步骤(ISrcNegOpenPrepare)，再执行处理步骤(ISrcNegOpenHandler)
     */
    public static void negOpenHandle(DynamicObject negBillObj) {
        SrcNegOpenContext context = createContext(negBillObj);
        // All prepares finish before any handler starts, so handlers can use whatever the prepares
        // put into the context.
        List<ISrcNegOpenPrepare> prepares = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcNegOpenPrepare.class.getSimpleName(), null);
        for (ISrcNegOpenPrepare prepare : prepares) {
            prepare.process(context);
        }
        List<ISrcNegOpenHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcNegOpenHandler.class.getSimpleName(), null);
        for (ISrcNegOpenHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 开标明细处理：项目本轮已报价的采购清单分录改为已开标，再按分录更新项目开标状态
     */
    public static void negDetailsHandle(DynamicObject negBillObj) {
        // Selects only rows still in quoted status for this project and round, so rows already
        // opened or never quoted are left alone.
        QFilter filter = new QFilter("project", "=", negBillObj.getLong("project.id"))
                .and("turns", "=", negBillObj.getString("turns"))
                .and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", "id,entrystatus", filter.toArray());
        for (DynamicObject row : rows) {
            row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }
        // The save is skipped when no row matched, but the project status below is refreshed
        // either way.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
        SrcBidOpenFacade.setProjectOpenStatus(negBillObj.getLong("project.id"));
    }
}
