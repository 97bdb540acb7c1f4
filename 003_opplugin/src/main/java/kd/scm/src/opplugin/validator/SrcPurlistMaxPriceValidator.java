package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistMaxPriceValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;


	/**
	 * For bills whose pentitykey is src_project or src_purlist, flags each entry row where the
	 * untaxed max price exceeds the taxed one, and reports the flagged rows by 1-based number in
	 * one failure message.
	 */
	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj=context.getBillObj();
		String pentitykey=billObj.getString("pentitykey");
		if(Objects.equals(pentitykey,"src_project")||Objects.equals(pentitykey,"src_purlist")){
			DynamicObjectCollection rows=billObj.getDynamicObjectCollection("entryentity");
			if(CollectionUtils.isEmpty(rows)){
				return;
			}else{
				int i=1;
				StringBuilder sb=new StringBuilder();
				for(DynamicObject row:rows){
					// The prices are compared only when both are positive, so an unfilled price
					// never errors. For example, maxprice 110 with maxtaxprice 100 is flagged, but
					// 110 with 0 is not.
					if(row.getBigDecimal("maxprice").compareTo(BigDecimal.ZERO)>0 &&
							row.getBigDecimal("maxtaxprice").compareTo(BigDecimal.ZERO)>0 &&
							row.getBigDecimal("maxprice").compareTo(row.getBigDecimal("maxtaxprice"))>0){
						sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行,含税起标价必须大于或等于未税起标价。",
								"SrcPurlistMaxPriceValidator_0", "scm-src-opplugin", new Object[0]), i));
						sb.append('\n');
					}
					// The counter advances on every row, so row numbers match the entry order.
					i++;
				}
				// Only failure is set here; with no flagged rows, the result is left as it was.
				if (StringUtils.isNotBlank(sb.toString())) {
					context.setSucced(false);
					context.setMessage(sb.toString());
				}

			}
		}
	}
}
