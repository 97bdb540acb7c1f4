/*
 * Checks invited supplier rows on submit in two steps. For src_supplier_invite bills it first
 * rejects duplicate package-and-supplier pairs and stops there on failure. It then compares each
 * group's invited-supplier count with the winner count and minimum bidder count taken from the
 * parent view. Groups are per item, per package or per purchase-list line, depending on
 * managetype, and every short group goes into one combined message. The count check does nothing
 * unless the parent view is a project or invite-supplier form.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 邀请供应商提交时验证明细供应商重复 和 邀请供应商数不能小于中标供应商数及最低参与供应商数
 *
 */
public class SrcInviteSupplierNumberValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // 仅邀请供应商单据校验供应商重复
        if (Objects.equals(billObj.getDataEntityType().getName(), "src_supplier_invite")) {
            // The count check runs only when no duplicate was found, so a bill with duplicates
            // reports just the duplicate.
            validateRepeatSuppliers(context);
            if (!context.isSucced()) {
                return;
            }
        }
        validateWinSuppliers(context);
        if (!context.isSucced()){
            return;
        }
    }

    /**
     * 根据页面上的数据验证供应商是否重复
     *
     */
    public void validateRepeatSuppliers(SrcValidatorData context) {
        String managetype = context.getBillObj().getString("projectf7.managetype");

        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entrysupplier");

        // The key joins the package id and the supplier id with "|". The same supplier under two
        // packages is therefore allowed, but the same supplier twice under one package is a
        // duplicate; for example, "11|500" appearing twice fails.
        Function<DynamicObject, String> function = e -> e.getString("package.id") + "|" + e.getString("supplier.id");

        Map<String, List<DynamicObject>> groupMap = rows.stream().collect(Collectors.groupingBy(function));
        if (groupMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> row = entry.getValue();
            if (row.size() > 1) {

                // For managetype "1" or "3" the message names only the supplier; otherwise it also
                // names the package.
                if ("1".equals(managetype) || "3".equals(managetype)) {
                    context.setMessage(MessageFormat.format(ResManager
                                    .loadKDString("供应商:{0}重复", "SrcInviteSupplierNumberValidator_0",
                                            "scm-src-opplugin",
                                            new Object[]{}),
                            row.get(0).getString("supplier.name")));
                } else {
                    context.setMessage(MessageFormat.format(ResManager
                                    .loadKDString("标段:{0}的供应商:{1}重复", "SrcInviteSupplierNumberValidator_1",
                                            "scm-src-opplugin",
                                            new Object[]{}),
                            row.get(0).getString("package.packagename"),
                            row.get(0).getString("supplier.name")));
                }
                context.setSucced(false);
            }
        }
    }

    /**
     * 父页面为寻源项目或邀请供应商时，验证邀请供应商数不能小于中标供应商数及最低参与供应商数
     *
     */
    public void validateWinSuppliers(SrcValidatorData context) {
        // Needs a view that has a parent view, because the counts and managetype come from the
        // parent form, not from the bill.
        IFormView parentView = context.getView().getParentView();
        DynamicObject parentObj = parentView.getModel().getDataEntity();
        String pentityKey = parentView.getEntityId();
        if (!"src_project".equals(pentityKey) && !"src_invitesupplier".equals(pentityKey)) {
            return;
        }

        String managetype = parentObj.getString("managetype");
        int winSupplier = 0;
        int bidNumber = 0;
        // On a project form the counts are read from open child pages whose ids are cached under
        // winrulepageid and vierulepageid. If neither page is open, both counts stay 0 and no
        // group can fall short.
        if ("src_project".equals(pentityKey)) {// 从项目页面的中标规则/竞价规则子页面取数量
            String winRulePageId =
                    (String) SrcAppCache.get("winrulepageid", String.class,
                            parentView);

            IFormView winRulePage = parentView.getView(winRulePageId);
            if (Objects.nonNull(winRulePage)) {
                winSupplier = winRulePage.getModel().getDataEntity().getInt("winerqty");
                bidNumber = winRulePage.getModel().getDataEntity().getInt("biderqty");
            }
            String vieRulePageId =
                    (String) SrcAppCache.get("vierulepageid", String.class,
                            parentView);
            // This page is read after the win-rule page, so when both are open its values replace
            // theirs; it takes bidnumber where the win-rule page takes biderqty.
            IFormView vieRulePage = parentView.getView(vieRulePageId);
            if (Objects.nonNull(vieRulePage)) {
                winSupplier = vieRulePage.getModel().getDataEntity().getInt("winerqty");
                bidNumber = vieRulePage.getModel().getDataEntity().getInt("bidnumber");
            }
        } else {
            // From an invite-supplier form, the counts come from loading the parent's primary key
            // as src_projectf7.
            DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(parentObj.getPkValue(), "src_projectf7");
            winSupplier = projectObj.getInt("winerqty");
            bidNumber = projectObj.getInt("bidnumber");
        }

        // The entry name depends on the bill type: entrysupplier for src_supplier_invite, and
        // entryentity for any other type.
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection(getEntryKey(context));

        if (rows == null || rows.size() == 0) {
            return;
        }
        Map<String, List<DynamicObject>> groupMap = new HashMap<>();
        // Managetype "1" groups invited rows by entryparentid, and "2" groups invited rows that
        // have a package by package id. Managetype "3" groups rows that have a purchase-list line
        // by that line's id, without checking isinvite. Any other value leaves the map empty, so
        // nothing fails.
        if (Objects.equals(managetype, "1")) {
            groupMap = rows.stream().filter(row -> row.getBoolean("isinvite"))
                    .collect(Collectors.groupingBy(row -> row.getString("entryparentid")));
        } else if (Objects.equals(managetype, "2")) {
            groupMap = rows.stream().filter(row -> row.getBoolean("isinvite") && row.get("package") != null)
                    .collect(Collectors.groupingBy(row -> row.getString("package.id")));
        } else if (Objects.equals(managetype, "3")) {
            groupMap = rows.stream().filter(row -> Objects.nonNull(row.get("purlist")))
                    .collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
        }

        StringBuilder winBuilder = new StringBuilder();
        StringBuilder bidBuilder = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            int qty = 0;
            // Example: with managetype "2", winerqty 2 and bidnumber 3, a package with two invited
            // rows meets the winner count but is named in the bidder list, since 2 < 3.
            if (Objects.equals(managetype, "1") || Objects.equals(managetype, "2")) {
                qty = entry.getValue().size();
            } else if (Objects.equals(managetype, "3")) {
                // For managetype "3" the count is the size of the supplier collection on the
                // group's first row, not the number of rows.
                qty = entry.getValue().get(0).getDynamicObjectCollection("supplier").size();
            }
            if (qty < winSupplier) {
                joinNames(winBuilder, managetype, entry.getValue());
            }
            if (qty < bidNumber) {
                joinNames(bidBuilder, managetype, entry.getValue());
            }
        }

        StringBuilder message = new StringBuilder();
        // Each builder ends with a "、" after its last name, which substring drops. For managetype
        // "1" no names are shown, only the required count.
        if (winBuilder.length() > 0) {
            if (Objects.equals("1", managetype)) {
                message.append(String.format(
                        ResManager.loadKDString("邀请的供应商数量小于中标供应商数量(%1$s个)%2$s",
                                "SrcInviteSupplierNumberValidator_2",
                                "scm-src-opplugin", new Object[] {}), winSupplier, "\n"));
            } else if (Objects.equals("2", managetype)) {
                message.append(String.format(ResManager.loadKDString("标段：%1$s邀请的供应商数量小于中标供应商数量(%2$s个)%3$s",
                        "SrcInviteSupplierNumberValidator_3",
                        "scm-src-opplugin", new Object[] {}), winBuilder.substring(0,winBuilder.length() - 1), winSupplier, "\n"));
            } else if (Objects.equals("3", managetype)) {
                message.append(String.format(ResManager.loadKDString("标的：%1$s邀请的供应商数量小于中标供应商数量(%2$s个)%3$s",
                        "SrcInviteSupplierNumberValidator_4",
                        "scm-src-opplugin", new Object[] {}), winBuilder.substring(0,winBuilder.length() - 1), winSupplier, "\n"));
            }
        }
        if (bidBuilder.length() > 0) {
            if (Objects.equals("1", managetype)) {
                message.append(String.format(ResManager.loadKDString("邀请的供应商数量小于最低参与供应商数量(%1$s个)%2$s",
                        "SrcInviteSupplierNumberValidator_5",
                        "scm-src-opplugin", new Object[] {}), bidNumber, "\n"));
            } else if (Objects.equals("2", managetype)) {
                message.append(String.format(ResManager.loadKDString("标段：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)%3$s",
                        "SrcInviteSupplierNumberValidator_6",
                        "scm-src-opplugin", new Object[] {}), bidBuilder.substring(0,bidBuilder.length() - 1), bidNumber, "\n"));
            } else if (Objects.equals("3", managetype)) {
                message.append(String.format(ResManager.loadKDString("标的：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)%3$s",
                        "SrcInviteSupplierNumberValidator_7",
                        "scm-src-opplugin", new Object[] {}), bidBuilder.substring(0,bidBuilder.length() - 1), bidNumber, "\n"));
            }
        }

        // Winner and bidder lines are joined, each ending in a newline, so both shortfalls can be
        // reported at once.
        if (message.length() > 0) {
            context.setMessage(message.toString());
            context.setSucced(false);
        }
    }

    private String getEntryKey(SrcValidatorData context) {
        String entryKey = "entryentity";
        String entityId = context.getBillObj().getDataEntityType().getName();
        if (Objects.equals(entityId, "src_supplier_invite")) {
            entryKey = "entrysupplier";
        } else if (Objects.equals(entityId, "src_itemsupplier")) {
            entryKey = "entryentity";
        }
        return entryKey;
    }

    /**
     * Appends one group label and a "、" separator: the package name for "2", the
     * purlist.materialnane value for "3", and a fixed "ByItem" for "1", which the managetype "1"
     * messages never print.
     */
    private void joinNames(StringBuilder stringBuilder, String managetype, List<DynamicObject> objs) {
        String name = null;
        if ("1".equals(managetype)) {
            name = "ByItem";
        } else if ("2".equals(managetype)) {
            name = objs.get(0).getString("package.packagename");
        } else if ("3".equals(managetype)) {
            name = objs.get(0).getString("purlist.materialnane");
        }
        stringBuilder.append(name);
        stringBuilder.append('、');
    }
}
