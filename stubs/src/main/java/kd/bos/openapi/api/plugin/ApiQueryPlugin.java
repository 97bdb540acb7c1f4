// Stand-in for the platform: a plug-in that narrows the filter of an open-API query.
package kd.bos.openapi.api.plugin;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ApiQueryPlugin extends Serializable {

    default QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        return filter;
    }
}
