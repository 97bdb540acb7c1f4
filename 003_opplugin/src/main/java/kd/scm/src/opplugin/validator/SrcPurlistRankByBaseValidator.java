package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAppCache;

public class SrcPurlistRankByBaseValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Applies only when the parent view is a src_project or src_purlist page, and only for the
	 * win-rule scheme rank type "5", which the message calls ranking by base value. It finds the
	 * win-rule page and the base-info page through page ids cached on the parent view, falling
	 * back to the parent's parent. It reads the rank type and tax type from their data, and the
	 * tax type decides which max price field is required. Any entry row whose chosen price is not
	 * positive is reported by number. A missing view, an uncached page id or another rank type
	 * ends the check with no change.
	 */
	@Override
	public void validate(SrcValidatorData context) {
		IFormView parentView=context.getView().getParentView();
		if(Objects.isNull(parentView)){
			return;
		}else{
			String entityId=parentView.getEntityId();
			// The empty branch lets only these two entity ids continue; any other parent returns
			// without checking.
			if(Objects.equals(entityId,"src_project")|| Objects.equals(entityId,"src_purlist")){
			}else{
				return;
			}
		}
		// The page id is cached against the parent view, and the page is then resolved through the
		// current view.
		String winrulePageid =(String) SrcAppCache.get("winrulepageid",String.class,parentView);
		// 父页面未缓存时，再从上一级页面取
		if(StringUtils.isEmpty(winrulePageid)){
			winrulePageid =(String) SrcAppCache.get("winrulepageid",String.class,parentView.getParentView());
			if(StringUtils.isEmpty(winrulePageid)){
				return;
			}
		}
		// If the page id no longer resolves to an open view, the check is skipped.
		IFormView winruleView=context.getView().getView(winrulePageid);
		if(Objects.isNull(winruleView)){
			return;
		}
		DynamicObject winruleBill=winruleView.getModel().getDataEntity();
		String rankType=winruleBill.getString("scheme.ranktype");
		// A blank rank type or any value other than "5" needs no max price, so validation returns.
		if(StringUtils.isBlank(rankType) || !rankType.equals("5")){
			return;
		}
		String basePageId=(String) SrcAppCache.get("baseinfopageid", String.class, parentView);
		if(StringUtils.isEmpty(basePageId)){
			basePageId=(String) SrcAppCache.get("baseinfopageid", String.class, parentView.getParentView());
			if(StringUtils.isEmpty(basePageId)){
				return;
			}
		}
		IFormView baseView=context.getView().getView(basePageId);
		if(Objects.isNull(baseView)){
			return;
		}
		DynamicObject baseInfo=baseView.getModel().getDataEntity();
		String taxType=baseInfo.getString("taxtype");
		String maxPriceField;
		String fieldName;
		// Tax type "2" requires the untaxed price; any other value requires the tax-inclusive
		// price. The display name goes into the message.
		if(taxType.equals("2")){
			// 未税起标价
			maxPriceField="maxprice";
			fieldName=ResManager.loadKDString("未税起标价","SrcPurlistRankByBaseValidator_0", "scm-src-opplugin", new Object[0]);
		}else{
			// 含税起标价
			maxPriceField="maxtaxprice";
			fieldName=ResManager.loadKDString("含税起标价","SrcPurlistRankByBaseValidator_1", "scm-src-opplugin", new Object[0]);
		}

		DynamicObject bill=context.getBillObj();
		DynamicObjectCollection rows =bill.getDynamicObjectCollection("entryentity");
		if(CollectionUtils.isEmpty(rows)){
			return;
		}else{
			int i=1;
			StringBuilder sb=new StringBuilder();
			for(DynamicObject row:rows){
				// Zero counts as empty. For example, a second row with maxtaxprice 0 under a tax
				// type other than "2" reports "第2行".
				if(row.getBigDecimal(maxPriceField).compareTo(BigDecimal.ZERO)<=0){
					sb.append(MessageFormat.format(ResManager.loadKDString(
							"第{0}行,排名方式按基准值时，{1} 不允许为空。",
							"SrcPurlistRankByBaseValidator_2", "scm-src-opplugin", new Object[0]), i,fieldName));
					sb.append('\n');
				}
				i++;
			}
			// Failure is set only when at least one row was reported.
			if (StringUtils.isNotBlank(sb.toString())) {
				context.setSucced(false);
				context.setMessage(sb.toString());
			}

		}

	}




}
