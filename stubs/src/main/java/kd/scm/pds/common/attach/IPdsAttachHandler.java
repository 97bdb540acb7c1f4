// Stand-in for the sibling library: a handler that gathers the attachments a bill shows.
package kd.scm.pds.common.attach;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IPdsAttachHandler extends Serializable {

    List<Map<String, Object>> getAttachments(PdsAttachContext context);
}
