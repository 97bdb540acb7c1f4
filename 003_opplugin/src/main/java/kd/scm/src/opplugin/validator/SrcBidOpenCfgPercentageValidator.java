/*
 * Checks the score ratios of a bid-opening configuration. The check runs only when the project's
 * sourcing flow has its manual score task extension parameter on, or the bill's source type is one
 * of the four bid types. The ratios must sum to exactly 100. Outside by-project mode, for open
 * types "2" and "4", the technical and business ratios must also both be above zero. Both messages
 * can appear together in one result.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *  技术、商务占比校验
 */
public class SrcBidOpenCfgPercentageValidator  implements ISrcValidator {
    
    
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // The flow id comes from the project's source type. Together with the project id, it reads
        // the "ismanualscoretask" extension parameter of pds_flowconfig, which defaults to false.
        long sourceFlowId = context.getBillObj().getLong("projectf7.srctype.id");
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "ismanualscoretask", false, context.getBillObj().getLong("projectf7.id")));
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(new String[]{
                SourceTypeEnums.BID.getValue(), 
                SourceTypeEnums.BID2.getValue(), 
                SourceTypeEnums.BID3.getValue(), 
                SourceTypeEnums.BID4.getValue()});
        if (isManualScoreTask || sourceTypeSet.contains(billObj.getString("sourcetype.number"))) {
            BigDecimal tecPercent = billObj.getBigDecimal("ratio_tec");
            if (tecPercent.compareTo(BigDecimal.ZERO) == 0) {
            }
            BigDecimal bizPercent = billObj.getBigDecimal("ratio_biz");
            BigDecimal othPercent = billObj.getBigDecimal("ratio_oth");
            BigDecimal synPercent = billObj.getBigDecimal("ratio_syn");
            BigDecimal all = BigDecimal.ZERO;
            // In by-project mode only ratio_syn has to equal 100. Otherwise all four ratios are
            // added. Example: 60+40+0+0 passes, and 60+30+0+0=90 fails; compareTo lets 100.00
            // match 100.
            if(billObj.getBoolean("isbyproject")){
                all = synPercent;
            }else {
                 all = tecPercent.add(bizPercent).add(othPercent).add(synPercent);
            }
            BigDecimal hundred = new BigDecimal("100");
            StringBuilder sb = new StringBuilder();
            if(hundred.compareTo(all) != 0){
                // The wording depends on a parameter read through ParamUtil: when it is null or
                // false, the message names only technical and business. "%。" is passed as a format
                // argument so that the percent sign is inserted literally.
                Object isratio_othObj = ParamUtil.getParamObj("0DUM2+6E41IA","isratio_oth");
                if(Objects.nonNull(isratio_othObj) && (Boolean)isratio_othObj){
                    sb.append(String.format(ResManager.loadKDString("技术+商务+商务综合占比的总和必须为100%1$s",
                            "SrcBidOpenCfgPercentageValidator_0", "scm-src-opplugin",new Object[0]), "%。")).append("\n");
                }else{
                    sb.append(String.format(ResManager.loadKDString("技术+商务占比的总和必须为100%1$s",
                            "SrcBidOpenCfgPercentageValidator_1", "scm-src-opplugin",new Object[0]), "%。")).append("\n");
                }
            }
            BigDecimal zero = new BigDecimal("0");
            boolean isAllOpen = this.isAllOpen(billObj);
            // Example: opentype "4", not by project, tec 0 and biz 100 gives this message even
            // though the sum is 100.
            if(isAllOpen && !billObj.getBoolean("isbyproject") && (tecPercent.compareTo(zero) == 0 || bizPercent.compareTo(zero) == 0)){
                sb.append(String.format(ResManager.loadKDString("开标方式为“先开技术标，后开商务标”或“并行开技术标和商务标”，技术与商务的占比必须大于0%1$s",
                    "SrcBidOpenCfgPercentageValidator_2", "scm-src-opplugin",new Object[0]), "%。"));
            }
            if (sb.length() > 0) {
                context.setMessage(sb.toString());
                context.setSucced(false);
            }
        }
    }

    /**
     * Returns true only for open type "2" or "4". Any other value, including null, gives false.
     */
    private boolean isAllOpen(DynamicObject billObj){
        String openType = billObj.getString("opentype");
        if(!"2".equals(openType) && !"4".equals(openType)){
            return false;
        }
        return true;
    }
}
