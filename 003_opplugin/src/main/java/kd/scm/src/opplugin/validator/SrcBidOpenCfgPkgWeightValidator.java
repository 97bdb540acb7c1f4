/*
 * Checks that, for each package and scoring dimension, the entry row weights add up to the
 * required total, and fails the bill with one message per mismatch. The required totals depend on
 * the bill type: a fixed 100 for the aptitude and evaluation configs, and the bill's own ratio
 * fields for other bills. Row weights are summed into a map keyed by package name and dimension.
 * Each sum is then compared with its total and turned into a localized message, which names the
 * package only when the project is managed by package.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * 标包下标段评分设置校验
 */
public class SrcBidOpenCfgPkgWeightValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // Without a bill object there is nothing to sum, so the check fails and asks the user to
        // save the bill first.
        if (null == billObj) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("请先保存单据。", "SrcBidOpenCfgPkgWeightValidator_10", "scm-src-opplugin", new Object[0]));
            return;
        }
        // Maps each dimension code, which is the basetype of a row's index type, to the total that
        // its weights must add up to.
        Map<String, BigDecimal> baseTypeMap = new HashMap<>();
        // Both aptitude config types need qualification-review dimensions 4 and 7 to total 100
        // each, and the evaluation config needs dimension 8 to total 100.
        if (billObj.getDataEntityType().getName().equals("src_aptitudeconfig")
                || billObj.getDataEntityType().getName().equals("src_aptitudeconfig2"))
        {
            baseTypeMap.put("4", new BigDecimal(100));
            baseTypeMap.put("7", new BigDecimal(100));
        } else if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) {
            baseTypeMap.put("8", new BigDecimal(100));
        } else {
            // Any other bill type takes its totals from its own ratio fields, so the required sums
            // vary per bill; for example, ratio_tec 40 means technical weights must total 40.
            baseTypeMap.put("1", billObj.getBigDecimal("ratio_tec")); // 技术占比
            baseTypeMap.put("2", billObj.getBigDecimal("ratio_biz")); // 商务占比
            baseTypeMap.put("3", billObj.getBigDecimal("ratio_oth")); // 商务综合占比
            baseTypeMap.put("6", billObj.getBigDecimal("ratio_syn")); // 综合评标占比
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        StringBuilder sb = new StringBuilder();
        Map<String, BigDecimal> weightMap = new HashMap<>();

        // Rows without an index type are skipped, so their weights count toward no sum.
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("indextype") == null) {
                continue;
            }
            // 获取维度类型
            String baseType = row.getDynamicObject("indextype").getString("basetype");
            // Rows that share both package name and basetype fall into the same sum; for example,
            // two rows of package A with basetype 1 and weights 60 and 30 give the key "A|1"
            // mapped to 90.
            String key = row.getString("package.packagename") + "|" + baseType;
            weightMap.put(key,
                    weightMap.get(key) == null ? row.getBigDecimal("weight")
                            : row.getBigDecimal("weight").add(weightMap.get(key)));
        }

        for (Map.Entry<String, BigDecimal> entry : weightMap.entrySet()) {
            String key = entry.getKey();
            // Splitting on '|' recovers the package name and the basetype; an empty package name
            // gives "|1", which still splits into "" and "1".
            String[] splits  = key.split("\\|");
            String packageName = splits[0];
            String baseType = splits[1];
            // compareTo is used so that values differing only in scale, such as 100 and 100.00,
            // count as equal, and only a real difference produces a message; in the example, 90
            // against 100 is unequal.
            boolean isNotEqual = entry.getValue().compareTo(baseTypeMap.get(baseType)) > 0
                    || entry.getValue().compareTo(baseTypeMap.get(baseType)) < 0;
            if (!isNotEqual) {
                continue;
            }
            // The management type decides whether messages name the package: evaluation configs
            // carry it on the bill itself, and other types read it from the referenced project.
            String manageType = null;
            if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) {
                manageType = billObj.getString("managetype");
            } else {
                manageType = billObj.getString("projectf7.managetype");
            }

            // Each dimension code picks its own localized message, and codes without a case add
            // nothing. Sums and totals are shown with two decimals using rounding mode 4
            // (half-up), so the example reports 90.00 against 100.00.
            switch (baseType) {
            case "1": {
                if (isByPackage(packageName, manageType)) {
                    sb.append(String.format(
                            ResManager.loadKDString("%1$s的技术占比之和为%2$s，不等于%3$s;", "SrcBidOpenCfgPkgWeightValidator_0", "scm-src-opplugin", new Object[0]),
                            packageName, weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }else {
                    sb.append(String.format(
                            ResManager.loadKDString("技术占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_1", "scm-src-opplugin", new Object[0]),
                            weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }
                break;
            }

            case "2": {
                if (isByPackage(packageName, manageType)) {
                    sb.append(String.format(
                            ResManager.loadKDString("%1$s的商务占比之和为%2$s，不等于%3$s;", "SrcBidOpenCfgPkgWeightValidator_2", "scm-src-opplugin", new Object[0]),
                            packageName, weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }else {
                    sb.append(String.format(
                            ResManager.loadKDString("商务占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_3", "scm-src-opplugin", new Object[0]),
                            weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }
                break;
            }

            case "3": {
                if (isByPackage(packageName, manageType)) {
                    sb.append(String.format(
                            ResManager.loadKDString("%1$s的商务综合占比之和为%2$s，不等于%3$s;", "SrcBidOpenCfgPkgWeightValidator_4", "scm-src-opplugin", new Object[0]),
                            packageName, weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }else {
                    sb.append(String.format(
                            ResManager.loadKDString("商务综合占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_5", "scm-src-opplugin", new Object[0]),
                            weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }
                break;
            }
            case "6": {
                if (isByPackage(packageName, manageType)) {
                    sb.append(String.format(
                            ResManager.loadKDString("%1$s的综合评标占比之和为%2$s，不等于%3$s;", "SrcBidOpenCfgPkgWeightValidator_8", "scm-src-opplugin", new Object[0]),
                            packageName, weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }else {
                    sb.append(String.format(
                            ResManager.loadKDString("综合评标占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_9", "scm-src-opplugin", new Object[0]),
                            weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }
                break;
            }
            // Codes 4 and 7 share the qualification-review message.
            case "4":
            case "7": {
                if (isByPackage(packageName, manageType)) {
                    sb.append(String.format(
                            ResManager.loadKDString("%1$s的资质审查占比之和为%2$s，不等于%3$s;", "SrcBidOpenCfgPkgWeightValidator_6", "scm-src-opplugin", new Object[0]),
                            packageName, weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }else {
                    sb.append(String.format(
                            ResManager.loadKDString("资质审查占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_7", "scm-src-opplugin", new Object[0]),
                            weightMap.get(key).setScale(2, 4),
                            baseTypeMap.get(baseType).setScale(2, 4)))
                            .append("\n");
                }
                break;
            }
            // Dimension 8 always uses the wording without a package name, whatever the management
            // type.
            case "8": {
                sb.append(String.format(
                        ResManager.loadKDString("专家考评占比之和为%1$s，不等于%2$s;", "SrcBidOpenCfgPkgWeightValidator_11", "scm-src-opplugin", new Object[0]),
                        weightMap.get(key).setScale(2, 4),
                        baseTypeMap.get(baseType).setScale(2, 4)))
                        .append("\n");
                break;
            }
            default:
                break;
            }
        }

        // This step only signals failure; when there is no mismatch the context is left as it was.
        // HashMap iteration order is unspecified, so the order of the message lines is not fixed.
        if (sb.length() > 0) {
            context.setSucced(false);
            context.setMessage(sb.toString());
        }
    }
    
  /**
   * A package is named only when its name is non-blank and the management type is "2"; otherwise
   * the bill-wide wording is used.
   */
  private boolean isByPackage(String packageName, String manageType) {
	  return StringUtils.isNotBlank(packageName) && "2".equals(manageType);
  }
}
