/*
 * Builds a filter that hides price and amount value fields that do not match the bill's tax type,
 * for vie or electronic auction projects only. getQFilter returns null, meaning no filter, when
 * the project's source type is neither of these, when the context has no rule object, or when no
 * tax type is found. The tax type comes from the cached src_project_base component when present,
 * and otherwise from the parent view's data entity.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;

public class PatternFilterTaxType implements IPatternFilter {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(PatternFilterContext context) {
        // 仅竞价或电子反拍项目过滤
        if(!isVieOrE_Auction(context)) {
            // Any other source type gets no filter, so all value fields stay available.
            return null;
        }
        DynamicObject ruleObj = context.getRuleObj();
        if(Objects.isNull(ruleObj)) {
            return null;
        }
        // 获取单据上的税类型
        String taxType = getTaxType(context);
        if(null == taxType) {
            return null;
        }
        // 构造过滤字段：字段名称 not in 排除值
        Set<String> excludeTypeSet = getExcludeTypeSet(taxType);
        // valuefield is compared against the excluded names, so only value fields outside the
        // excluded set remain.
        QFilter qfilter = new QFilter("valuefield", "not in", excludeTypeSet);
        return this.getQFilterMap(qfilter, null);
    }

    public String getTaxType(PatternFilterContext context) {
        String taxType = null;
        // 查询单据头的税类型
        DynamicObject baseObj = SrcAppCache.getOtherCompObjByCache(context.getView(), null, "src_project_base");
        if(null != baseObj) {
            taxType = baseObj.getString("taxtype");
        } else {
            // Any failure while reading the parent view leaves taxType null, which ends in no
            // filter.
            try{
                // 异常未处理
                taxType = context.getView().getParentView().getModel().getDataEntity().getString("taxtype");
            } catch( Exception e ) {}
        }
        // Blank values are turned into null, so callers only need to check a single no-value case.
        if(StringUtils.isBlank(taxType)) {
            return null;
        }
        return taxType;
    }

    /**
     * @Description 获取格式预定排除指定类型的单价金额等
     * @param taxType
     * @Return java.util.Set<java.lang.String>
     **/
    public Set<String> getExcludeTypeSet(String taxType) {
        Set<String> excludeTypeSet = null;
        // Only the value "2" excludes the tax-inclusive set (taxprice, taxamount and related
        // fields). Any other non-blank value excludes the plain set (price, amount and related
        // fields).
        if("2".equals(taxType)) {
            excludeTypeSet =PdsCommonUtils.buildSet(new String[] {"taxprice", "taxamount", "pkgtaxamount", "loctaxprice", "loctaxamount"});
        }else {
            excludeTypeSet =PdsCommonUtils.buildSet(new String[] {"price", "amount", "pkgamount", "locprice", "locamount"});
        }
        return excludeTypeSet;
    }

    /**
     * @Description 判断项目方式是否为竞价或者电子反拍
     * @param context
     * @Return boolean
     **/
    private boolean isVieOrE_Auction(PatternFilterContext context) {
        DynamicObject sourceTypeObj = context.getProjectObj().getDynamicObject("sourcetype");
        // A project without a source type is treated as neither vie nor electronic auction.
        if( sourceTypeObj == null ) {
            return false;
        }
        String sourceType = sourceTypeObj.getString("number");
        if (!SourceTypeEnums.VIE.getValue().equals(sourceType) && !SourceTypeEnums.ELECTRONIC_AUCTION.getValue().equals(sourceType)) {
            return false;
        }
        return true;
    }
}
