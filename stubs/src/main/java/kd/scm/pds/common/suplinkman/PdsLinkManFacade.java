// Stand-in for the sibling library: a bd_supplier's contact, from its entry_linkman rows (linkman is the row's
// contactperson; phone, duty, email, address; the row marked isdefault, else the first).
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsLinkManFacade {

    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        Map<String, String> linkMan = new HashMap<>();
        DynamicObject chosen = null;
        for (DynamicObject row : supplier.getDynamicObjectCollection("entry_linkman")) {
            if (chosen == null || row.getBoolean("isdefault")) {
                chosen = row;
            }
        }
        if (chosen != null) {
            for (String key : new String[] {"phone", "duty", "email", "address"}) {
                linkMan.put(key, chosen.getString(key));
            }
            linkMan.put("linkman", chosen.getString("contactperson"));
        }
        return linkMan;
    }
}
