/*
 * Collects every converted target data entity after a conversion and sends the whole list in one
 * call to the remote PurOrderService batchSetPODefValue business service. The objects that service
 * returns are parsed back into the target entity set, replacing what the conversion produced.
 */
package kd.scm.src.opplugin.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SrcContractToPurOrderConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		List<DynamicObject> bills = new ArrayList<>(entitys.length);
		DynamicObject bill;
		for (ExtendedDataEntity entity : entitys) {
			bill = entity.getDataEntity();
			bills.add(bill);
		}
		bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService",
				"batchSetPODefValue", new Object[] { bills });
		// A null or empty reply leaves the converted entities as they were, instead of parsing an
		// empty array into the set.
		if (null != bills && bills.size() > 0) {
			e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), getTgtMainType());
		}

	}
}
