/*
 * Hooks for copying a project's component data. Implementations adjust which fields and entries
 * are copied, can veto the copy through the context, and post-process the target after the head
 * and entries are copied.
 */
package kd.scm.src.common.copycompdata;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 项目复制组件数据扩展：排除字段、分录、是否复制组件，以及复制单头、分录后的处理
 */
public interface ISrcCopyCompData extends Serializable {

    void addOrRemoveExcludedFields(Set<String> excludedFields);

    void addOrRemoveEntryKeys(List<String> entryKeys);

    /** 不需要复制组件时置 context 不成功 */
    default void isNeedCopyComp(ExtPluginContext context) {
    }

    void afterCopyProcessHead(ExtPluginContext context);

    void afterCopyProcessEntry(ExtPluginContext context);
}
