/*
 * Packs the attachments of the selected bid document rows into one or more zip archives and sends
 * each one to the browser as a download. batchDownloadDoc walks the rows and turns every
 * attachment into a one-file directory named by getAttachFileName. getAttachFileList works out
 * each file's storage path. batchDownload zips the directories gathered so far, stores the bytes
 * under a temporary URL and then empties the list, so one list is reused for every archive. The
 * size limit from getMaxFileSize decides where one archive ends and the next begins.
 */
package kd.scm.src.formplugin.compext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 全部附件批量下载
 *
 */
public class SrcBatchDownloadDocHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 批量下载附件
     */
    @Override
    public void process(ExtPluginContext context) {
        // Success is cleared first, so any early return, such as an empty selection, leaves the
        // context reporting failure; only the last step of batchDownloadDoc sets success.
        context.setSucced(false);
        batchDownloadDoc(context);
    }

    /**
     * 批量下载附件
     */
    public void batchDownloadDoc(ExtPluginContext context) {
        // The project must be on the context before any archive is built, because batchDownload
        // reads its bill number for every archive name.
        context.setProjectObj(context.getView().getModel().getDataEntity().getDynamicObject("projectf7"));
        DynamicObjectCollection selectRows = getSelectRows(context);
        if (CollectionUtils.isEmpty(selectRows)) {
            return;
        }

        // When origin is 2, the bill object is taken from the parent view's data instead of this
        // form's.
        if ("2".equals(context.getView().getModel().getDataEntity().getString("origin"))) {
            context.setBillObj(context.getView().getParentView().getModel().getDataEntity());

        }

        // Maps each packfiletype key to its display name, which getAttachFileName places in the
        // middle of the folder name.
        Map<String, Object> fileTypeNameMap = ComboEditUtils.getComboKeyValueMapFromEntry(
                context.getView().getEntityId(), "entryentity", "packfiletype"
        );

        long maxFileSize = this.getMaxFileSize();

        List<BatchDownloadRequest.Dir> dirList = new ArrayList(selectRows.size());
        long sumFileSize = 0L;

        // index counts positions within the selection, not the full entry, so folder numbering
        // starts at (1) for the first selected row.
        for (int index = 0; index < selectRows.size(); ++index) {
            DynamicObject row = selectRows.get(index);
            DynamicObjectCollection attachRows = row.getDynamicObjectCollection("bidattach");
            if (null != attachRows && attachRows.size() != 0) {
                String fileName = this.getAttachFileName(context, row, fileTypeNameMap, index);

                for (DynamicObject attachRow : attachRows) {
                    DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
                    // Each attachment gets its own directory holding one file, so a row with three
                    // attachments adds three directories that all carry the row's folder name.
                    List<BatchDownloadRequest.File> fileList = new ArrayList(1);
                    this.getAttachFileList(fileList, attachInfo);
                    BatchDownloadRequest.Dir tempDir = new BatchDownloadRequest.Dir(fileName);
                    tempDir.setFiles(fileList.toArray(new BatchDownloadRequest.File[0]));
                    dirList.add(tempDir);
                    // The limit is checked after this attachment is added, so the attachment that
                    // crosses it goes into the current archive. Example: with a 10 MB limit and
                    // attachments of 6 MB and 5 MB, the sum reaches 11 MB after the second, both
                    // are zipped together and the sum restarts at 0.
                    sumFileSize += PdsCommonUtils.object2Long(attachInfo.get("size"));
                    // 累计大小达到上限时先打包下载一次
                    if (sumFileSize >= maxFileSize) {
                        this.batchDownload(context, dirList);
                        sumFileSize = 0L;
                    }
                }

                if (sumFileSize >= maxFileSize) {
                    this.batchDownload(context, dirList);
                    sumFileSize = 0L;
                }
            }
        }

        // Flushes whatever remains after the last row; batchDownload returns at once on an empty
        // list, so no empty archive is produced when a flush inside the loop already emptied it.
        this.batchDownload(context, dirList);
        context.setSourceObjs(selectRows);
        context.setSucced(true);
    }

    public void batchDownload(ExtPluginContext context, List<BatchDownloadRequest.Dir> dirList) {
        if (CollectionUtils.isEmpty(dirList)) {
            return;
        }

        // The name joins the project bill number and the current time in milliseconds, so archives
        // cut from one run normally get different names.
        String billNo = context.getProjectObj().getString("billno");
        long timeMillis = System.currentTimeMillis();
        String fileName = String.format(ResManager.loadKDString("%1$s_全部附件_%2$s.zip", "SrcBatchDownloadDocHandler_0", "scm-src-formplugin", new Object[0]),
                billNo, timeMillis);
        BatchDownloadRequest bdr = new BatchDownloadRequest(fileName);
        bdr.setDirs(dirList.toArray(new BatchDownloadRequest.Dir[0]));
        // The whole zip is built in memory, so its size is roughly the configured limit plus the
        // attachment that crossed it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        fs.batchDownload(bdr, out, RequestContext.getOrCreate().getUserAgent());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temporary URL stays valid for 7200 seconds, that is two hours.
        int timeout = 7200;
        String tempUrl = tempFileCache.saveAsUrl(fileName, in, timeout);
        context.getView().download(tempUrl);
        // Empties the caller's list in place so the next archive starts with no directories;
        // batchDownloadDoc depends on this instead of clearing the list itself.
        dirList.removeAll(dirList);
    }

    public void getAttachFileList(List<BatchDownloadRequest.File> fileList, DynamicObject attachInfo) {
        String url = attachInfo.getString("url");
        String name = attachInfo.getString("name");
        // A temporary upload path is computed first; when the URL carries a path= part, the text
        // after it replaces that path.
        String attachPath = AttachmentUtils.uploadTempFile(url, name, null);
        if (url.contains("path=")) {
            attachPath = StringUtils.substringAfter(url, "path=");
        }

        try {
            // Decoding turns percent escapes back into characters, for example %2Fdoc%2Fa.pdf
            // becomes /doc/a.pdf; if decoding fails, the error is logged and the undecoded path is
            // kept.
            attachPath = URLDecoder.decode(attachPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            BizLog.log(String.format("URLdecode error:%s;path:%s", e.getMessage(), url));
        }

        BizLog.log("###SrcBatchDownloadDocEdit batchdown path:" + url);
        BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, attachPath);
        fileList.add(aFile);
    }

    public String getAttachFileName(ExtPluginContext context, DynamicObject row, Map<String, Object> fileTypeNameMap, int index) {
        DynamicObject supplier = row.getDynamicObject("supplier");
        DynamicObject packageObj = row.getDynamicObject("package");
        String packageName = "";
        if (null != packageObj) {
            packageName = packageObj.getString("packagename");
        }

        // A package named ByItem counts as no package, so no package suffix is added.
        if ("ByItem".equals(packageName)) {
            packageName = "";
        }

        String supplierName = "";
        // When the project hides suppliers, the supplier code is shown in place of the supplier
        // name.
        if (context.getView().getModel().getDataEntity().getBoolean("projectf7.ishidesupplier")) {
            supplierName = row.getString("suppliercode");
        } else if (supplier != null) {
            supplierName = supplier.getString("name");
        }

        String packfiletype = row.getString("packfiletype");
        supplierName = StringUtils.isEmpty(supplierName) ? "" : supplierName + "-";
        packageName = StringUtils.isEmpty(packageName) ? "" : "-" + packageName;
        LocaleString filetypeName = (LocaleString) fileTypeNameMap.get(packfiletype);
        // Example: index 2, supplier S1, type name Tech and package P1 give (3)S1-Tech-P1; with no
        // supplier and no package the result is (3)Tech.
        String fileName = "(" + (index + 1) + ")" + supplierName + filetypeName + packageName;
        return fileName;
    }

    public DynamicObjectCollection getSelectRows(ExtPluginContext context) {
        DynamicObject billObj = context.getView().getModel().getDataEntity(true);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");
        // The selected indexes are positions in the entry collection; when nothing is selected,
        // every row of the entry is returned.
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs.length == 0) {
            return rows;
        } else {
            DynamicObjectCollection selectRows = new DynamicObjectCollection();

            for (int index : selectIndexs) {
                DynamicObject selectRow = rows.get(index);
                selectRows.add(selectRow);
            }

            return selectRows;
        }
    }

    public long getMaxFileSize() {
        // The parameter is in megabytes, and zero falls back to 1024. Example: 50 gives 50 × 1024
        // × 1024 = 52,428,800 bytes.
        long maxFileSize = PdsCommonUtils.object2Long(ParamUtil.getParamObj("0DUM2+6E41IA", "maxfilesize"));
        if (maxFileSize == 0L) {
            maxFileSize = 1024L;
        }

        return maxFileSize * 1024L * 1024L;
    }
}
