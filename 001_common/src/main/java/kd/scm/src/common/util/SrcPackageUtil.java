/*
 * Manages the bid packages of a sourcing project whose id is shared by the current bill. It shows
 * the create-package button only for multi-package projects. It also creates a package record for
 * each package name on the purchase list that the project doesn't have yet.
 */
package kd.scm.src.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 标段（包件）的公共方法
 */
public class SrcPackageUtil {

    /**
     * 生成标段按钮仅多标段项目可见（单据与项目同id）
     *
     * @param view 单据页面
     */
    public static void setCreatePackageVisible(IFormView view) {
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "src_project");
        // A missing project hides the button.
        view.setVisible(null != projectObj && projectObj.getBoolean("ismultipackage"), "createpackage");
    }

    /**
     * 按采购清单的标段名称生成项目还没有的标段（src_packagef7：project、packagename）
     *
     * @param view    单据页面
     * @param billObj 单据（与项目同id）
     */
    public static void createPackage(IFormView view, DynamicObject billObj) {
        Object projectId = billObj.getPkValue();
        Set<String> names = new LinkedHashSet<>();
        QueryServiceHelper.query("src_purlistf7", "packagename", new QFilter("project", "=", projectId).toArray())
                .forEach(row -> names.add(row.getString("packagename")));
        QueryServiceHelper.query("src_packagef7", "packagename", new QFilter("project", "=", projectId).toArray())
                .forEach(row -> names.remove(row.getString("packagename")));
        // Names are collected in first-seen order, existing names are removed and null is dropped,
        // so each new name is created once. Example: list names P1, P2, P1 with an existing P1
        // create only P2.
        names.remove(null);
        for (String name : names) {
            DynamicObject packageObj = BusinessDataServiceHelper.newDynamicObject("src_packagef7");
            packageObj.set("project", projectId);
            packageObj.set("packagename", name);
            // Each package is saved on its own.
            SaveServiceHelper.save(new DynamicObject[] {packageObj});
        }
    }
}
