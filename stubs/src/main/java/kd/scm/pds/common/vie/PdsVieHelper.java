// Stand-in for the sibling library: the rounds of a competitive bid (rows of the bill's turnsentry, in order)
// and the titles that a bid pattern and tax type give the price fields.
package kd.scm.pds.common.vie;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsVieHelper {

    /** The project's competitive-bid bill (src_competebill, the project's id), or null. */
    public static DynamicObject getVieBillObj(Object projectId) {
        return BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
    }

    /** The last round of the bill, or null when it has none. */
    public static DynamicObject getLastVieTurnsObj(DynamicObject vieBillObj, Object turns) {
        DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("turnsentry");
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /**
     * Titles by field: "viepattern" the pattern's name (1 free bidding, 2 falling from the ceiling price,
     * 3 falling by a ratio of it); "viefrom"/"vieto" the bounds of a price step, taxed (tax type 1) or untaxed.
     */
    public static Map<String, String> getViePatternTitle(String viePattern, String taxType) {
        Map<String, String> titles = new HashMap<>();
        titles.put("viepattern", "2".equals(viePattern) ? "按起标价降价" : "3".equals(viePattern) ? "按起标价比例降价" : "自由竞价");
        String price = "1".equals(taxType) ? "含税单价" : "未税单价";
        String unit = "3".equals(viePattern) ? "降幅比例(%)" : "降幅";
        titles.put("viefrom", price + unit + "从");
        titles.put("vieto", price + unit + "至");
        return titles;
    }
}
