/*
 * For quick purchases opened from a decision ("src_decision") parent, this plugin brings the rows
 * of "entryentity" in line with the suppliers, or package-and-supplier pairs, that the parent's
 * tender bill expects. Stored rows are grouped under the same kind of key: groups with no matching
 * expected key are deleted, and each matched key is removed from the expected list. The keys that
 * remain lack rows, and new rows are built for them from the bid-document template rows marked as
 * needing a bid document. The expected list is shared by both phases, so the order of deletion and
 * then creation matters.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;

public class SrcBidDocPackageQuickEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 仅快速采购时处理
        if (SrcQuickPurUtil.isQuickPurchase(this.getView(), Collections.singletonList("src_decision"))) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            String entityId = parentView.getEntityId();
            if (!Objects.equals(entityId, "src_decision")) {
                // 仅定标调用
                return;
            }
            DynamicObject pObj = getView().getParentView().getModel().getDataEntity(true);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            String manageType = pObj.getString("managetype");
            List<String> supObjList = new ArrayList<>(16);
            // 获取应该存在的供应商或者供应商和标包
            // manageType 1是非标分包 3是非标单一 2是标包
            boolean flag = Objects.equals("1", manageType) || Objects.equals("3", manageType);
            if (flag) {
                // 1.非标
                supObjList = SrcQuickPurUtil.getTenderBillF7Supplier(pObj.getPkValue());
            } else if (Objects.equals("2", manageType)) {
                // 2.标包
                supObjList = SrcQuickPurUtil.getTenderBillF7SupplierAndPackage(pObj.getPkValue());
            }
            // 取出该单据的所有行转为 供应商 或 标包+供应商 的key
            DynamicObject docObj = TemplateUtil.getComponentData(String.valueOf(pObj.getPkValue()), "src_biddoc_quick");
            // The existing rows come from the stored "src_biddoc_quick" component data of the
            // parent bill; when there is none, the deletion step is skipped and every expected key
            // counts as missing.
            if (null != docObj) {
                DynamicObjectCollection rows = docObj.getDynamicObjectCollection("entryentity");
                Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
                if (flag) {
                    groupMap = rows.stream().collect(Collectors.groupingBy(row -> row.getString("supplier.id")));
                } else if (Objects.equals("2", manageType)) {
                    groupMap = rows.stream().collect(Collectors.groupingBy(row -> row.getString("package.id") + "|" +
                            row.getString("supplier.id") + "|" + row.getString("supplier.name")));
                }
                // 检查现在存在的key和应该存在的key差异
                Set<Integer> seqSet = new HashSet<>(16);
                for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                    // A successful remove consumes the key, so after the loop the list holds only
                    // expected keys with no rows. A group whose key was never expected has all its
                    // rows marked for deletion.
                    if (!supObjList.remove(entry.getKey())) {
                        // Seq is 1-based and the deletion takes row indexes, so seq 3 becomes
                        // index 2.
                        seqSet.addAll(entry.getValue().stream().map(row -> row.getInt("seq") - 1).collect(Collectors.toSet()));
                    }
                }
                // 多余的行删除
                if (!CollectionUtils.isEmpty(seqSet)) {
                    // All indexes are collected first and deleted in one call, since deleting rows
                    // one at a time would shift the indexes of the rows after them.
                    model.deleteEntryRows("entryentity", seqSet.stream().mapToInt(Integer::valueOf).toArray());
                }
            }
            // 缺失的供应商
            if (!CollectionUtils.isEmpty(supObjList)) {
                // 按标书文件设置为缺失的供应商批量创建行
                DynamicObject bidDocObj = TemplateUtil.getComponentData(String.valueOf(pObj.getPkValue()), "src_biddoc_src");
                // Without a template, missing rows cannot be built, but the deletions above still
                // stand.
                if (null == bidDocObj) {
                    return;
                }
                DynamicObjectCollection docObjColls = bidDocObj.getDynamicObjectCollection("entryentity");
                TableValueSetter ts = new TableValueSetter();
                int j = 0;
                // Each missing key gets one row per template row that needs a bid document. For
                // example, 2 missing suppliers and 3 such template rows give rows 0 to 5. In
                // package mode, only template rows of the key's own package are used.
                for (String str : supObjList) {
                    for (DynamicObject docObjColl : docObjColls) {
                        if (!docObjColl.getBoolean("isneedbiddoc")) {
                            continue;
                        }
                        if (flag) {
                            ts.set("supplier", str, j);
                        } else if (Objects.equals("2", manageType)) {
                            // split takes a regex, so the pipe is escaped; index 0 is the package
                            // ID and index 1 the supplier ID, and the name part is not used.
                            String[] arr = str.split("\\|");
                            if (!Objects.equals(docObjColl.getString("package.id"), arr[0])) {
                                continue;
                            }
                            ts.set("package", arr[0], j);
                            ts.set("supplier", arr[1], j);
                        }
                        ts.set("packfiletype", docObjColl.getString("packfiletype"), j);
                        ts.set("fileclass", docObjColl.getString("fileclass"), j);
                        // j advances only when a row was written, so row indexes stay contiguous
                        // across skipped template rows.
                        j += 1;
                    }
                }
                model.batchCreateNewEntryRow("entryentity", ts);
            }
        }
    }
}
