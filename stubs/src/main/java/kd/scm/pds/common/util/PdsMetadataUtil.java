// Stand-in for the sibling library: form metadata by form key (display name from MetadataServiceHelper);
// combo items from value -> caption, in value order.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PdsMetadataUtil {

    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(MetadataServiceHelper.getDataEntityType(formId).getDisplayName());
    }

    public static List<ComboItem> buildPropComboItems(Map<String, String> captionByValue) {
        List<ComboItem> items = new ArrayList<>();
        new TreeMap<>(captionByValue).forEach((value, caption) -> items.add(new ComboItem(new LocaleString(caption), value)));
        return items;
    }
}
