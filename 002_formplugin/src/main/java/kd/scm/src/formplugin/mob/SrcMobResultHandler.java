/*
 * Loads the bid assessment rows of the current bill from "src_bidassess_biz" into the mobile entry
 * "entry_result". initContext sets the suffix and the entry name. getData queries by the bill's
 * primary key and logs one line per row, and setData builds the entry through PdsMobUtils.
 */
package kd.scm.src.formplugin.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.mob.PdsMobUtils;

public class SrcMobResultHandler implements IPdsMobDataHandler {
    private static final long serialVersionUID = 6828069763063261963L;

    @Override
    public void initContext(PdsMobDataContext context) {
        context.setSuffix("_result");
        context.setEntryEntity("entry" + context.getSuffix());
    }

    @Override
    public void getData(PdsMobDataContext context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        // The match is on "billid", not "project", even though the value is the bill's primary
        // key.
        QFilter qfilter = new QFilter("billid", "=", projectId);
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidassess_biz", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidassess_biz", selectFields, qfilter.toArray());
        if (rows == null || rows.length == 0) {
            return;
        }
        StringBuilder logSb = new StringBuilder();
        // Each log line holds the row index, the row id and the purlist id, for example "0 row
        // id:100 purlist:200".
        for (int index = 0; index < rows.length; index++) {
            logSb.append(String.format("%s row id:%s purlist:%s", index, rows[index].get("id"), rows[index].getLong("purlist.id"))).append("\n");
        }
        BizLog.log(logSb.toString());
        context.setRows(rows);
    }

    @Override
    public void setData(PdsMobDataContext context) {
        // Builds the "entry_result" rows from the context rows that getData set.
        PdsMobUtils.createEntry(context);
    }

}
