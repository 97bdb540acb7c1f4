/*
 * Checks on submission that the buyer's bid documents required by the sourcing type have been
 * uploaded. validate reads the required document types from srctype.biddoc, loads the project's
 * src_biddoc_src component, and calls verifyBidDoc once per type. Each call appends
 * missing-document messages to one shared StringBuilder, which becomes the failure message.
 * Depending on managetype, the check runs per package or over all document rows.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * SRM-SRC寻源提交时标书文件的校验（寻源类型设置了需要上传标书的情况校验）
 * 1、分包的情况需要校验每个标段对应的标书文件是否上传
 * 2、不分包的情况需要校验全部标书上传了没有
 */
public class SrcBidDocValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();
        Boolean isneedbiddoc = billObj.getBoolean("srctype.isneedbiddoc");
        // Submission passes untouched when the sourcing type does not require documents, lists no
        // document types, or has no component data.
        if (!isneedbiddoc) {
            return;
        }
        String bidDoc = billObj.getString("srctype.biddoc");
        if (StringUtils.isBlank(bidDoc)) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(billObj);
        DynamicObject purBidDocObj = TemplateUtil.getComponentData(String.valueOf(projectId), "src_biddoc_src");
        if (null == purBidDocObj) {
            return;
        }
        DynamicObjectCollection docRows = purBidDocObj.getDynamicObjectCollection("entryentity");
        // A component with no document rows fails outright with one generic message, before any
        // per-type check.
        if (null == docRows || docRows.size() == 0) {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(ResManager.loadKDString("该寻源流程需要上传采购方标书文件，请按要求上传标书文件。",
                    "SrcBidDocValidator_4", "scm-src-opplugin"));
            return;
        }
        String manageType = billObj.getString("managetype");
        StringBuilder sb = new StringBuilder();
        // Blank parts are dropped and duplicates merged; for example, "x,,x,y" gives {x, y}. The
        // set has no fixed order, so messages may come out in any order.
        Set<String> bidDocTypes = Arrays.stream(bidDoc.split(",")).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).collect(Collectors.toSet());
        for(String bidDocType:bidDocTypes){
            verifyBidDoc(docRows, bidDocType, manageType, sb);
        }
        if(sb.length()>0){
            srcValidatorData.setSucced(false);
            String str = sb.toString();
            // Only the trailing separator is cut; for example, "a;b;" becomes "a;b".
            if (str.length() >1 && str.endsWith(";")) {
                str = str.substring(0, str.length() - 1);
            }
            srcValidatorData.setMessage(str);
        }
    }

    /**
     * Appends one ';'-terminated message for each missing upload of bidDocType and never clears
     * sb, so messages from earlier types stay.
     */
    private void verifyBidDoc(DynamicObjectCollection docRows, String bidDocType, String manageType, StringBuilder sb) {
        //管理方式不为1、3时，需要校验每个标段对应的标书文件是否上传
        if (!"1".equals(manageType) && !"3".equals(manageType)) {
            List<String> packageNames = new ArrayList<>();
            // Rows without a package are left out and the rest are grouped by package name. A
            // package appears only if it has at least one document row, so a package with no rows
            // at all is never reported here.
            Map<String, List<DynamicObject>> groupMap = docRows.stream().filter(row -> row.get("package.id") != null).collect(Collectors.groupingBy(row -> row.getString("package.packagename")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                // A package passes when any one of its rows has the required type.
                Boolean notmatch = entry.getValue().stream().noneMatch(obj -> bidDocType.equals(obj.getString("packfiletype")));
                if (notmatch) {
                    packageNames.add(entry.getKey());
                }
            }
            if (packageNames == null || packageNames.size() == 0) {
                return;
            }
            for(String packageName:packageNames){
                sb.append(String.format(ResManager.loadKDString("请上传标段(%1$s)的%2$s", "SrcBidDocValidator_2", "scm-src-opplugin"), packageName, BidDocTypeEnums.getBidDocTypeName(bidDocType))).append(";");
            }
        } else {
            //其余情况需要校验全部标书上传了没有
            Boolean notmatch = docRows.stream().noneMatch(row -> bidDocType.equals(row.getString("packfiletype")));
            if (notmatch) {
                sb.append(String.format(ResManager.loadKDString("请上传%1$s", "SrcBidDocValidator_3", "scm-src-opplugin"), BidDocTypeEnums.getBidDocTypeName(bidDocType))).append(";");
            }
        }
    }

}
