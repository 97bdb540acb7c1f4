// Stand-in for the sibling library: form metadata by form key (display name from MetadataServiceHelper).
package kd.scm.pds.common.util;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PdsMetadataUtil {

    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(MetadataServiceHelper.getDataEntityType(formId).getDisplayName());
    }
}
