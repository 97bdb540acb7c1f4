/*
 * Applies a bid-document change bill. It takes the change component rows that carry a new
 * attachment, keyed by srcentryid, and loads the matching bid document template records. It then
 * writes each new attachment and package file name onto those records and saves them. The result
 * starts as a failure with a generic message and becomes success only after the save.
 */
package kd.scm.src.common.change;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 投标文件变更更新招标文件（相关表单）
 *
 */

public class SrcBidDocChangeService implements IDataHandleService {
    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("变更失败", "SrcBidDocChangeService_2", "scm-src-common", new Object[0]);
        result.setSuccess(false);
        result.setMessage(message);

        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject compObj = TemplateUtil.getCompData(bidChangeObj, "src_biddoc_chg");
        // Only rows with at least one entry in bidattach_new count as changed. Grouping by
        // srcentryid and keeping the first row means duplicates resolve to the earlier row, e.g.
        // rows A and B both with srcentryid 5 give {5: A}.
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        //1.获取发生变化的分录
        Map<Long, DynamicObject> docMap =
                        rows.stream().filter(e -> e.getDynamicObjectCollection("bidattach_new").size() > 0).collect(
                                        Collectors.groupingBy(e -> e.getLong("srcentryid"), Collectors
                                                        .collectingAndThen(Collectors.toList(), value -> value.get(0))));
        // No changed rows means nothing to write back, so the bill fails with its own message.
        if (docMap.size() == 0) {
            message = ResManager.loadKDString("变更失败，变更单分录为空", "SrcBidDocChangeService_3", "scm-src-common", new Object[0]);
            result.setMessage(message);
            return result;
        }

        //2.匹配需要回写的数据
        QFilter qfilter = new QFilter("id", "in", docMap.keySet());
        // A record matches either by its own id or by its srcentryid. This covers both the
        // original entries and records that point at one.
        qfilter.or("srcentryid", "in", docMap.keySet());

        DynamicObject[] docObjs = BusinessDataServiceHelper.load("src_biddoctplf7",
                        "bidattach,packfilename,srcentryid", qfilter.toArray());
        if (docObjs.length == 0) {
            message = ResManager.loadKDString("变更失败，没有符合条件的标书分录数据", "SrcBidDocChangeService_4", "scm-src-common",
                            new Object[0]);
            result.setMessage(message);
            return result;
        }
        //3.回写数据
        for (DynamicObject docObj : docObjs) {
            // A record with srcentryid 0 is looked up by its own primary key, otherwise by
            // srcentryid, matching the two halves of the filter.
            long entryId = docObj.getLong("srcentryid") == 0 ? SrmCommonUtil.getPkValue(docObj)
                            : docObj.getLong("srcentryid");
            DynamicObject newDocObj = docMap.get(entryId);
            // Records without a matching change row keep their values but are still saved below.
            if (null != newDocObj) {
                // bidattach and packfilename are replaced from the change row's bidattach_new and
                // packfilename_new fields.
                docObj.set("bidattach",
                                PdsCommonUtils.cloneAttachment(newDocObj, "bidattach_new"));
                docObj.set("packfilename",
                                newDocObj.getString("packfilename_new"));
            }
        }

        // All loaded records are saved in one call.
        SaveServiceHelper.save(docObjs);

        message = ResManager.loadKDString("变更成功", "SrcBidDocChangeService_1", "scm-src-common", new Object[0]);
        result.setSuccess(true);
        result.setMessage(message);

        return result;
    }

}
