/*
 * Edit plugin for the attachment rows of a bid-document page. Before binding, it caches
 * source-bill data for two possible parent entities and copies managetype from the parent. After
 * binding, it may run external validators that hide batch download and blank attachments. On
 * edits, it keeps package name plus file type unique across rows by restoring the old value and
 * showing a message. strCache carries a key plus value between change events, so the event raised
 * by restoring a file type is not checked again.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.util.StringUtils;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcSaveDate2CacheUtil;

/**
 * 采购文件附件分录编辑插件
 */
public class SrcPurBidDocAssEdit extends AbstractBillPlugIn {
    // 记录已回退的变更，避免回退引发的值变化再次校验
    private String strCache;

    /**
     * Both cache calls run before the parent null check, once with src_biddoc and once with
     * src_project as the parent entity.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 从采购文件中引用的源单缓存
        SrcSaveDate2CacheUtil.saveDate2Cache(getView(), "src_biddoc_src", "src_biddoc");
        // 从项目中引用的源单缓存
        SrcSaveDate2CacheUtil.saveDate2Cache(getView(), "src_biddoc_src", "src_project");
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        // 当前页面为采购文件来源标段
        if (view.getEntityId().equals("src_biddoc_src")) {
            // 父页面为项目或采购文件
            String entityId = this.getView().getParentView().getEntityId();
            if (Objects.equals("src_project", entityId)
                    || Objects.equals("src_biddoc", entityId)) {
                IDataModel iDataModel = this.getModel();
                // managetype is inherited from the parent only for the src_biddoc_src page under a
                // project or bid-document parent, and it later chooses which duplicate message
                // packfiletype shows.
                iDataModel.setValue("managetype", this.getView().getParentView().getModel().getValue("managetype"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //下载采购文件按钮控制
        setBidattachVisible();
        // Resets the dirty flag so values written during binding, such as managetype or blanked
        // attachments, do not mark the page as modified.
        getModel().setDataChanged(false);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Only the first entry of the change set is read, and clearing a field (new value null) is
        // never checked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (null == newValue) {
            return;
        }
        IDataModel iDataModel = this.getModel();
        switch (keyName) {
            case "packfiletype":
                //同一标段包号，不能存在相同文件类型
                if ((keyName + newValue).equals(strCache)) {
                    strCache = null;
                } else if (!verifyUnique(iDataModel, index)) {
                    String managetype = getModel().getDataEntity().getString("managetype");
                    // 按管理方式给出不同提示
                    if ("1".equals(managetype) || "3".equals(managetype)) {
                        this.getView().showMessage(ResManager.loadKDString("不能存在相同文件类型。", "SrcPurBidDocAssEdit_0", "scm-src-formplugin", new Object[0]));
                        strCache = keyName + oldValue;
                        iDataModel.setValue(keyName, oldValue, index);
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("同一标段不能存在相同文件类型。", "SrcPurBidDocAssEdit_1", "scm-src-formplugin", new Object[0]));
                        strCache = keyName + oldValue;
                        iDataModel.setValue(keyName, oldValue, index);
                    }
                }
                break;
            case "package":
                Object packFileType = iDataModel.getValue("packfiletype", index);
                // Changing a row's package is checked only when that row already has a file type.
                if (StringUtils.isEmpty(packFileType)) {
                    break;
                }
                if (!verifyUnique(iDataModel, index)) {
                    this.getView().showMessage(ResManager.loadKDString("同一标段不能存在相同文件类型。", "SrcPurBidDocAssEdit_1", "scm-src-formplugin", new Object[0]));
                    iDataModel.setValue(keyName, oldValue, index);
                    strCache = keyName + newValue;
                }
                break;
            case "bidattach":
                //填充附件名称
                AttachmentUtils.setAttachFileName(this.getView(), index);
                break;
            case "bidattach_new":
                //填充附件名称
                AttachmentUtils.setAttachFileName(this.getView(), "packfilename_new", "bidattach_new", index);
                break;
            default:
                break;
        }
    }

    /**
     * Seeds the set with the edited row's package name plus file type, then adds every other row
     * except those with both parts empty. It returns false at the first repeated combination, so a
     * duplicate between two rows that were not edited also fails. Example: rows 0 and 1 both
     * "Lot1" plus "2" → the second add fails → false.
     */
    private boolean verifyUnique(IDataModel iDataModel, int index) {
        boolean flag = true;
        DynamicObjectCollection entryCols = iDataModel.getEntryEntity("entryentity");
        Set<String> set = new HashSet<>(16);
        set.add(
                entryCols.get(index).getString("package.packagename")
                        + entryCols.get(index).getString("packfiletype"));
        for(int i = 0; i< entryCols.size(); i++){
            if(i == index){
                continue;
            }
            String packageName = entryCols.get(i).getString("package.packagename");
            String packFileType = entryCols.get(i).getString("packfiletype");
            if(StringUtils.isEmpty(packageName) && StringUtils.isEmpty(packFileType)){
                continue;
            }
            flag = set.add(packageName + packFileType);
            if(!flag){
                break;
            }
        }
        return flag;
    }

    private void setBidattachVisible() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        // 当前页面为采购文件来源标段
        if (!view.getEntityId().equals("src_biddoc_src")) {
            return;
        }
        // 父页面为招标申请/招标单/报价单
        if (!parentView.getEntityId().equals("tnd_apply") && !parentView.getEntityId().equals("tnd_tenderbill") && !parentView.getEntityId().equals("tnd_quotebill")) {
            return;
        }
        ExtPluginFactory obj = ExtPluginFactory.getInstance();
        List<ISrcValidator> validators = obj.getExtPluginInstancesSingle("SrcBidDocDownloadValidator", null);
        if (null == validators || validators.size() == 0) {
            return;
        }
        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(parentView.getModel().getDataEntity());
        // The context starts as succeeded and every validator runs in turn on the parent's data,
        // so any single validator can mark it failed.
        context.setSucced(true);
        context.setOperation("biddoc");
        for (ISrcValidator validator : validators) {
            validator.validate(context);
        }
        if (!context.isSucced()) {
            getView().setVisible(false, "bachdowload");
            getView().showTipNotification(context.getMessage());
            int index = 0;
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            getModel().beginInit();
            for (DynamicObject row : rows) {
                Set<Long> packages = context.getPackageIds();
                // A null package-id set blanks the attachment and file name on every row;
                // otherwise only rows whose package id is in the set are blanked.
                if (Objects.isNull(packages) || packages.contains(row.getLong("package.id"))) {
                    getModel().setValue("bidattach", null, index);
                    getModel().setValue("packfilename", null, index);
                    row.getDataEntityState().setRemovedItems(Boolean.FALSE);
                }
                index++;
            }
            getModel().endInit();
            // The entry grid is redrawn explicitly after endInit so the blanked values appear.
            getView().updateView("entryentity");
        }

    }

}
