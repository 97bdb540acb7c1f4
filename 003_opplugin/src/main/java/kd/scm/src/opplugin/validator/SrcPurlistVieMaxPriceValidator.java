/*
 * Requires a starting bid price on every purchase-list row when the bidding rule uses pattern "2"
 * or "3". It runs only under a src_project or src_purlist parent view. It finds the bidding-rule
 * and base-info child pages through page ids cached on that parent, and reads the bid pattern and
 * tax type from them. The tax type chooses whether the untaxed or tax-inclusive price field is
 * checked, and every row with a price of zero or less adds a line naming the row, the pattern
 * title and the field. A missing view or page id lets the check pass silently, while a blank bid
 * pattern fails it outright.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcAppCache;

public class SrcPurlistVieMaxPriceValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // 当前父视图
        IFormView parentView = context.getView().getParentView();
        // 父视图为空直接返回
        if (Objects.isNull(parentView)) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (!Objects.equals(entityId, "src_project") && !Objects.equals(entityId, "src_purlist")) {
            return;
        }
        // The page id is cached per parent view; if it is absent, or no page with that id is found
        // under the current view, there is no rule to check against.
        String viePageId = (String)SrcAppCache.get("vierulepageid", String.class, parentView);
        if (StringUtils.isEmpty(viePageId)) {
            return;
        }
        if (null == context.getView().getView(viePageId)) {
            return;
        }
        // A blank pattern is the only failure raised before rows are inspected, since without it
        // the required price field cannot be decided.
        String viePattern = context.getView().getView(viePageId).getModel().getDataEntity().getString("viepattern");
        if (StringUtils.isBlank(viePattern)) {
            context.setSucced(false);
            context.setMessage(
                ResManager.loadKDString("竞价模式不能为空，请先到竞价规则中设置竞价模式。", "SrcPurlistVieMaxPriceValidator_0", "scm-src-opplugin"));
            return;
        }
        // 竞价模式非 2、3 时跳出校验
        if (!viePattern.equals("2") && !viePattern.equals("3")) {
            return;
        }
        String basePageId = (String)SrcAppCache.get("baseinfopageid", String.class, parentView);
        if (StringUtils.isEmpty(basePageId)) {
            return;
        }
        if (null == context.getView().getView(basePageId)) {
            return;
        }
        String taxType = context.getView().getView(basePageId).getModel().getDataEntity().getString("taxtype");
        // The returned map supplies the display title of the pattern under the key "viepattern",
        // which is used in each row message.
        Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
        // 设置起标价字段及名称
        String maxPriceField;
        String fieldName;
        // Tax type "2" selects the untaxed price, and any other value selects the tax-inclusive
        // price.
        if (taxType.equals("2")) {
            // 未税起标价
            maxPriceField = "maxprice";
            fieldName = ResManager.loadKDString("未税起标价", "SrcPurlistVieMaxPriceValidator_1", "scm-src-opplugin");
        } else {
            // 含税起标价
            maxPriceField = "maxtaxprice";
            fieldName = ResManager.loadKDString("含税起标价", "SrcPurlistVieMaxPriceValidator_2", "scm-src-opplugin");
        }
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(rows)) {
            int i = 1;
            StringBuilder sb = new StringBuilder();
            for (DynamicObject row : rows) {
                // Zero or negative counts as empty. Example: with tax type "2", a row whose
                // maxprice is 0 yields a message for that row number, counted from 1.
                if (row.getBigDecimal(maxPriceField).compareTo(BigDecimal.ZERO) <= 0) {
                    sb.append(MessageFormat.format(
                        ResManager.loadKDString("第{0}行, {1} 时，{2} 不允许为空。", "SrcPurlistVieMaxPriceValidator_4",
                            "scm-src-opplugin"),
                        i, viePatternTitleMap.get("viepattern"), fieldName));
                    sb.append('\n');
                }
                i++;
            }
            if (StringUtils.isNotBlank(sb.toString())) {
                context.setSucced(false);
                context.setMessage(sb.toString());
            }
        }
    }
}
