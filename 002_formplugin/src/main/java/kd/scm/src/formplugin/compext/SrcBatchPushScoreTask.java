/*
 * Maps the selected rows to their bid-open supplier records through srcentryid. The aptitude
 * pushes hand those records to the parent view. The bidpush operation calls the bid-open facade
 * with the parent's bill instead and reports the result in a message. A failure also marks the
 * context as failed and stores the facade's message in it.
 */
package kd.scm.src.formplugin.compext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TenderSupplierUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 批量下达：为选中的开标供应商下达评分任务。资审下达（aptpush、aptpush2）在父页面的资格审查单上下达资审任务，
 * 评标下达（bidpush）在父页面的开标单据上下达评分任务
 */
public class SrcBatchPushScoreTask implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        List<DynamicObject> selectedRowDatas = TenderSupplierUtils.getSelectedRowDatas(context);
        // With no selection nothing is loaded or pushed, and the context is left as it was.
        if (selectedRowDatas.size() == 0) {
            return;
        }
        // 选中行对应的开标供应商
        Set<Long> srcEntryIds = selectedRowDatas.stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
        List<DynamicObject> tenderRows = Arrays.asList(BusinessDataServiceHelper.load("src_bidopensupplier", "id",
                new QFilter("id", "in", srcEntryIds).toArray()));

        IFormView parentView = context.getView().getParentView();
        // Every operation key other than bidpush, not only aptpush and aptpush2, takes the
        // aptitude route and gets no success message here.
        if (!"bidpush".equals(context.getOperationKey())) {
            SrcAptitudeUtils.pushScoreTask(parentView, tenderRows);
            return;
        }
        Map<String, Object> resultMap = SrcBidOpenFacade.pushScoreTask(parentView, parentView.getModel().getDataEntity(true),
                context.getOperationKey(), tenderRows);
        // A missing or non-Boolean succed entry counts as failure.
        if (Boolean.TRUE.equals(resultMap.get("succed"))) {
            context.getView().showMessage(ResManager.loadKDString("下达评分任务成功", "SrcBatchPushScoreTask_0", "scm-src-formplugin", new Object[0]));
        } else {
            context.setSucced(false);
            context.setMessage((String) resultMap.get("message"));
            context.getView().showMessage(ResManager.loadKDString("下达评分任务失败", "SrcBatchPushScoreTask_1", "scm-src-formplugin", new Object[0]),
                    context.getMessage(), MessageTypes.Default);
        }
    }
}
