/*
 * Loads a project's purchase list lines into the mobile entry "entry_purlist". initContext sets
 * the suffix and the entry name, and getData queries "src_purlistf7" by the bill's primary key.
 * The filter also depends on which page is open. setData then builds the entry from the rows
 * placed in the context.
 */
package kd.scm.src.formplugin.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.mob.PdsMobUtils;

public class SrcMobPurlistHandler implements IPdsMobDataHandler {
    private static final long serialVersionUID = -4964400985422167358L;

    @Override
    public void initContext(PdsMobDataContext context) {
        context.setSuffix("_purlist");
        // With the suffix "_purlist", the entry name becomes "entry_purlist".
        context.setEntryEntity("entry" + context.getSuffix());
    }

    @Override
    public void getData(PdsMobDataContext context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilter = new QFilter("project", "=", projectId);
        String entityName = context.getView().getEntityId();
        // Bidding-stage pages show type "1" lines that are still waiting for quotes. Scoring and
        // later pages show type "2" lines that are already opened.
        switch (entityName) {
            case "src_project":
            case "src_bidpublish":
            case "src_biddoc":
                qfilter.and("billtype", "=", "1");
                qfilter.and("entrystatus", "=", ProjectStatusEnums.TOQUOTE.getValue());
                break;
            case "src_scorertask":
            case "src_compare":
            case "src_predecision":
            case "src_decision":
            case "src_contract":
                qfilter.and("billtype", "=", "2");
                qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
                break;
            // Any other entity filters by project only, without bill type or status.
            default:
                break;
        }
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
        // With no match the context rows stay unset, and setData gets whatever the context held
        // before.
        if (rows == null || rows.length == 0) {
            return;
        }
        context.setRows(rows);
    }

    @Override
    public void setData(PdsMobDataContext context) {
        PdsMobUtils.createEntry(context);
    }

}
