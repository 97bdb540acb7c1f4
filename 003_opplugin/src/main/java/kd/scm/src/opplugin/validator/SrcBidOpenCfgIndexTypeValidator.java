/*
 * Checks a bid-opening configuration bill so that each package of its project has evaluation entry
 * rows for every score category whose ratio on the bill is above zero. The project's packages are
 * loaded into an id-to-name map. The entry rows are then scanned, and for each package id the code
 * records which index base types ("1", "2", "3", "6") appear. Each package is then checked against
 * the four ratios. All failures are joined into one newline-separated message, and the context is
 * marked unsuccessful.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBidOpenCfgIndexTypeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection("entryentity");
        boolean isTec = false;
        boolean isBiz = false;
        boolean isOth = false;
        boolean isSyn = false;
        // A null ratio is treated as zero, so the later compareTo calls never see null. A zero
        // ratio switches off the check for its category.
        BigDecimal ratio_tec = billObj.getBigDecimal("ratio_tec") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_tec");
        BigDecimal ratio_biz = billObj.getBigDecimal("ratio_biz") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_biz");
        BigDecimal ratio_oth = billObj.getBigDecimal("ratio_oth") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_oth");
        BigDecimal ratio_syn = billObj.getBigDecimal("ratio_syn") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_syn");
        // 项目标段
        QFilter filter = new QFilter("project", "=", billObj.getPkValue());
        // Packages are looked up by the bill's primary key as the project. The resulting map
        // drives the final loop, so a package with no entry rows at all is still checked and
        // reported.
        DynamicObjectCollection packageCols = QueryServiceHelper.query("src_packagef7", "id,packagename",
                filter.toArray());
        Map<String, String> packageMap = new HashMap<>();
        if (packageCols != null && packageCols.size() > 0) {
            for (DynamicObject packageObj : packageCols) {
                packageMap.put(packageObj.getString("id"), packageObj.getString("packagename"));
            }
        } else {
            // When no packages are found, only a bill set to multi-package fails here. Otherwise
            // the map stays empty and the final loop appends nothing.
            boolean ismultipackage = billObj.getBoolean("ismultipackage");
            if (ismultipackage) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("管理方式为按标段，标段数据为空，请保存后再选择标段",
                        "SrcBidOpenCfgIndexTypeValidator_8", "scm-src-opplugin", new Object[0]));
                return;
            }
        }
        // 分录标段
        Map<String, Boolean> packageTecMap = new HashMap<>();
        Map<String, Boolean> packageBizMap = new HashMap<>();
        Map<String, Boolean> packageOthMap = new HashMap<>();
        Map<String, Boolean> packageSynMap = new HashMap<>();
        for (DynamicObject entryData : entryCols) {
            DynamicObject indexType = entryData.getDynamicObject("indextype");
            // A row without an index type gets an empty type, so it matches none of the four maps.
            String type = indexType == null ? "" : indexType.getString("basetype");
            DynamicObject pacakgeObj = entryData.getDynamicObject("package");
            // A row without a package uses the only package when exactly one exists; otherwise it
            // is keyed under "0". Example: a single package with id "100" and a row lacking a
            // package means the row counts for "100".
            String packageId = "0";
            if (pacakgeObj != null) {
                packageId = pacakgeObj.getString("id");
            } else if (packageCols != null && packageCols.size() == 1) {
                packageId = packageCols.get(0).getString("id");
            }

            if (StringUtils.equals("1", type)) {
                packageTecMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("2", type)) {
                packageBizMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("3", type)) {
                packageOthMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("6", type)) {
                packageSynMap.put(packageId, Boolean.TRUE);
            }
        } // end for
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> entry : packageMap.entrySet()) {
            String packageId = entry.getKey();
            // The flags are reset for every package, so one package's result does not carry over
            // to the next.
            isTec = false;
            isBiz = false;
            isOth = false;
            isSyn = false;
            String packageName = entry.getValue();
            // In by-project mode only a type "6" row counts: finding one sets all four flags,
            // while missing it leaves all four false, so every positive ratio gets a message.
            // Otherwise types 1–3 are checked per package, and isSyn is forced true, which
            // switches off the composite check.
            if (billObj.getBoolean("isbyproject")) {
                if (packageSynMap.get(packageId) != null) {
                    isSyn = packageSynMap.get(packageId);
                    isTec = true;
                    isBiz = true;
                    isOth = true;
                }
            } else {
                if (packageTecMap.get(packageId) != null) {
                    isTec = packageTecMap.get(packageId);
                }
                if (packageBizMap.get(packageId) != null) {
                    isBiz = packageBizMap.get(packageId);
                }
                if (packageOthMap.get(packageId) != null) {
                    isOth = packageOthMap.get(packageId);
                }
                isSyn = true;
            }
            // Example: ratio_tec is 60 and package "A" has no type "1" row, so the technical
            // message naming "A" is appended. A package whose name is exactly "ByItem" gets the
            // wording without a package name.
            if (!isTec && ratio_tec.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护技术评标方案", "SrcBidOpenCfgIndexTypeValidator_0",
                            "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护技术评标方案",
                            "SrcBidOpenCfgIndexTypeValidator_1", "scm-src-opplugin", new Object[0]), packageName))
                            .append("\n");
                }
            }
            if (!isBiz && ratio_biz.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护商务评标方案", "SrcBidOpenCfgIndexTypeValidator_6",
                            "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护商务评标方案",
                            "SrcBidOpenCfgIndexTypeValidator_7", "scm-src-opplugin", new Object[0]), packageName))
                            .append("\n");
                }
            }
            if (!isOth && ratio_oth.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护商务综合评标方案", "SrcBidOpenCfgIndexTypeValidator_2",
                            "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护商务综合评标方案",
                            "SrcBidOpenCfgIndexTypeValidator_3", "scm-src-opplugin", new Object[0]), packageName))
                            .append("\n");
                }
            }
            if (!isSyn && ratio_syn.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护综合评标方案", "SrcBidOpenCfgIndexTypeValidator_4",
                            "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护综合评标方案",
                            "SrcBidOpenCfgIndexTypeValidator_5", "scm-src-opplugin", new Object[0]), packageName))
                            .append("\n");
                }
            }
        }
        // Failure is set only when something was appended. An empty message leaves the context
        // untouched.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
