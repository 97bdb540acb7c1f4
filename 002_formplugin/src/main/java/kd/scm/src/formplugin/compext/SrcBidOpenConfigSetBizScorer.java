/*
 * When isbizscore is unticked, clears the scorer on every entry row whose index base type is "2".
 * A change to any other field, or ticking the box, does nothing.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 评标设置的商务评分人：取消勾选专家评商务分（isbizscore）时，商务分不由评委评，清空商务类指标（指标基类 2）行的评分人
 */
public class SrcBidOpenConfigSetBizScorer {

	public void setBizScorer(IFormView view, PropertyChangedArgs evt) {
		if (!"isbizscore".equals(evt.getProperty().getName()) || view.getModel().getDataEntity().getBoolean("isbizscore")) {
			return;
		}
		DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			if ("2".equals(row.getString("indextype.basetype"))) {
				// The value is set through the model by row index, not on the row object.
				view.getModel().setValue("scorer", null, i);
			}
		}
	}
}
