package kd.scm.src.formplugin.compext;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * Extension point of the bid-open configuration form: told of each changed field so that it can set
 * the business scorers. Handlers are registered under this interface's simple name.
 */
public interface SrcBidOpenConfigSetBizScorer {

	void setBizScorer(IFormView view, PropertyChangedArgs evt);
}
