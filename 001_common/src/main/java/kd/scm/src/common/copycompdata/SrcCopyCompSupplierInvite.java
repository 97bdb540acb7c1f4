/*
 * Copy plugin that keeps twelve fields, such as ispayfee, publisher and abandonreason, out of the
 * copy. It lets the component be copied only when the source tendertype is "1"; its other hooks do
 * nothing.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 招标项目复制扩展插件--供应商邀请函
 *
 */
public class SrcCopyCompSupplierInvite implements ISrcCopyCompData {
    private static final long serialVersionUID = 1L;

    public void addOrRemoveExcludedFields(Set<String> excludedFields) {
        excludedFields.add("ispayfee");
        excludedFields.add("isconfirm");
        excludedFields.add("isabandon");
        excludedFields.add("istender");
        excludedFields.add("isdiscard");
        excludedFields.add("reason");
        excludedFields.add("isaptitude");
        excludedFields.add("aptitudenote");
        excludedFields.add("publisher");
        excludedFields.add("publishdate");
        excludedFields.add("publishstatus");
	    excludedFields.add("abandonreason");
    }

    /**
     * Sets the context's success flag to true only for tendertype "1". Any other value, including
     * null, sets it to false. The result goes back only through that flag.
     */
    public void isNeedCopyComp(ExtPluginContext context) {
        if ("1".equals(context.getSourceObj().getString("tendertype"))){
            context.setSucced(true);
        } else {
            context.setSucced(false);
        }
    }

    public void addOrRemoveEntryKeys(List<String> entryKeys) {

    }

    public void afterCopyProcessHead(ExtPluginContext context) {

    }

    public void afterCopyProcessEntry(ExtPluginContext context) {

    }
}
