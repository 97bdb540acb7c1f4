// Stand-in for the sibling library: the service behind a bill made of template components. It shows
// the components of the bill's template (template.compentry[].component.bizobject.number) that
// isShowComponent allows, and runs operations on the bill through the operation host.
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormView;

public class PdsCompTplServiceImpl {

    private IFormView view;
    private final List<String> components = new ArrayList<>();

    public void initParam(PdsCompTplContext context) {
        this.view = context.getView();
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void beforeDoOperation(PdsCompTplContext context) {
    }

    public void propertyChanged(PdsCompTplContext context) {
    }

    public boolean isShowComponent(String compKey) {
        return true;
    }

    public void clearComponents() {
        components.clear();
    }

    public void loadComponents(DynamicObject template) {
        for (DynamicObject row : template.getDynamicObjectCollection("compentry")) {
            String compKey = row.getString("component.bizobject.number");
            if (isShowComponent(compKey) && !components.contains(compKey)) {
                components.add(compKey);
            }
        }
        ((FormView) view).record("components: " + components);
    }

    /** Runs the operation on the bill in the view; whether it succeeded. */
    public boolean doOperation(String operationKey) {
        boolean success = OperationServiceHelper.executeOperate(operationKey, view.getEntityId(),
                new Object[] {getModel().getDataEntity(true)}, OperateOption.create()).isSuccess();
        ((FormView) view).record("operation " + operationKey + ": " + (success ? "success" : "failed"));
        return success;
    }
}
