/*
 * Adds the extension filter that "pds_extfilter" defines for this list's bill form to the list
 * query. When ExtFilterUtils returns null, the list keeps only its standard filters.
 */
package kd.scm.src.formplugin.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

public class SrcSupplierAnalyList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String entityKey = billList.getBillFormId();
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", entityKey, this.getView(),null);
        if(null != qfilter) {
            e.getCustomQFilters().add(qfilter);
        }
    }

}
