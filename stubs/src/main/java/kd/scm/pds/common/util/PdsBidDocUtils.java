// Stand-in for the sibling library: the bid-document filter of a page (pds_biddocfilter: bizobject = the entity of
// the page's parent, optional project; doctype = the allowed packfiletype values, comma separated; isopencontrol).
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsBidDocUtils {

    /** The filter of the parent's node: one of the project first, else one for any project; null when none. */
    public static DynamicObject getDocFilterObj(IFormView view, DynamicObject projectObj) {
        IFormView parent = view.getParentView();
        if (parent == null) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject filter : BusinessDataServiceHelper.load("pds_biddocfilter", "id",
                new QFilter("bizobject", "=", parent.getEntityId()).toArray())) {
            long project = filter.getLong("project.id");
            if (projectObj != null && project == projectObj.getLong("id") || project == 0L && found == null) {
                found = filter;
            }
        }
        return found;
    }

    /** The allowed document types of the filter; empty when there is none or it names none. */
    public static Set<String> getAllowDocTypeSet(DynamicObject filterObj) {
        Set<String> types = new HashSet<>();
        if (filterObj != null && filterObj.getString("doctype") != null) {
            Arrays.stream(filterObj.getString("doctype").split(",")).map(String::trim).filter(type -> !type.isEmpty()).forEach(types::add);
        }
        return types;
    }
}
