/*
 * Rejects a bidding document whose attachments contain the same file more than once. Attachments
 * from every entry row are pooled into one list and grouped by file type, name and size. Each
 * group with more than one member adds a line with the file name and how many times it occurs.
 * Nothing is reported when no entry row has attachments.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 相同文件不能重复上传
 */
public class SrcBiddocRepeatedValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        // Pooling the rows means a file repeated across different entry rows is caught, as well as
        // one repeated within a single row.
        DynamicObjectCollection allAttachRows = new DynamicObjectCollection();

        DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : entryRows) {
            DynamicObjectCollection attachRows = entryRow.getDynamicObjectCollection("bidattach");
            if (null == attachRows || attachRows.size() == 0) {
                continue;
            }
            allAttachRows.addAll(attachRows);
        }
        if (null == allAttachRows || allAttachRows.size() == 0) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // 按文件类型、名称和大小判断重复，重命名后的文件不会被识别为重复
        Map<String, List<DynamicObject>> groupMap =
                allAttachRows.stream().collect(Collectors.groupingBy(e -> e.getString("fbasedataid.type")
                        + e.getString("fbasedataid.name") + e.getString("fbasedataid.size")));

        // For example, the same report.pdf attached to two entry rows forms a group of 2 and
        // produces a line with its name and the count 2; groups with only one member are skipped.
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            if (entry.getValue().size() <= 1) {
                continue;
            }
            // The group's first row supplies the name, which every member shares because the name
            // is part of the grouping key.
            message.append(entry.getValue().get(0).getString("fbasedataid.name"));
            message.append(String.format(
                    ResManager.loadKDString(" 文件重复了%1$s次\n", "SrcBiddocRepeatedValidator_0", "scm-src-opplugin", new Object[0]),
                    entry.getValue().size()));
        }

        // Only failure is signalled here; when there are no duplicates the context is left as it
        // was.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
