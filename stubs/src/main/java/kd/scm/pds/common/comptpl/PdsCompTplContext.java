// Stand-in for the sibling library: what a component-template service is given (view, the operation
// or the property change).
package kd.scm.pds.common.comptpl;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class PdsCompTplContext {

    private IFormView view;
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    private PropertyChangedArgs propertyChangeArgs;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }
}
