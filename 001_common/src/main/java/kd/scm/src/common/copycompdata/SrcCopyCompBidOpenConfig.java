/*
 * Copy plugin whose four hooks all have empty bodies: it adds or removes no excluded fields or
 * entry keys and changes nothing after the head or the entries are copied.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 招标项目复制扩展插件--招投标
 *
 */
public class SrcCopyCompBidOpenConfig implements ISrcCopyCompData {
    private static final long serialVersionUID = 1L;

    public void addOrRemoveExcludedFields(Set<String> excludedFields) {
    }

    public void addOrRemoveEntryKeys(List<String> entryKeys) {
    }

    public void afterCopyProcessHead(ExtPluginContext context) {
    }

    public void afterCopyProcessEntry(ExtPluginContext context) {
    }
}
