package kd.scm.src.formplugin.compext;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * Extension point of the quick bid assessment: told of each changed score so that it can check the
 * score against its ratio. Handlers are registered under this interface's simple name.
 */
public interface SrcBidassessRatioValidator {

	void verifyLargeRatio(IFormView view, PropertyChangedArgs evt);
}
