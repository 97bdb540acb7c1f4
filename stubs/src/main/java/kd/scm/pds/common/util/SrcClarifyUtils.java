// Stand-in for the sibling library: notes about the scorers of a scoring-configuration row (its package and index type).
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SrcClarifyUtils {

    /** "package/index type" of the row, each part when the row has it; "" for neither. */
    public static String getScorerNote(DynamicObject cfgRow) {
        StringBuilder note = new StringBuilder();
        if (cfgRow.getDynamicObject("package") != null) {
            note.append(cfgRow.getString("package.packagename"));
        }
        if (cfgRow.getDynamicObject("indextype") != null) {
            note.append(note.length() == 0 ? "" : "/").append(cfgRow.getString("indextype.name"));
        }
        return note.toString();
    }
}
