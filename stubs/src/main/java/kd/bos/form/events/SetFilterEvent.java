// Stand-in for the platform: a list is about to load its rows; the source is the list, plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object billList) {
        super(billList);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
