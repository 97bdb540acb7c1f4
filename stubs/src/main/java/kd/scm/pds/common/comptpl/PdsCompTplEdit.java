// Stand-in for the sibling library: the form plug-in of a template-component bill. It hands the form's
// events to the bill's template service (custom param tplservice: its class): after binding the
// template's components are loaded, then operations and property changes go to the service.
package kd.scm.pds.common.comptpl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PdsCompTplEdit extends AbstractFormPlugin {

    private PdsCompTplServiceImpl service;

    private PdsCompTplContext context() {
        if (service == null) {
            try {
                service = (PdsCompTplServiceImpl) Class.forName((String) getView().getFormShowParameter().getCustomParam("tplservice"))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PdsCompTplContext context = new PdsCompTplContext();
        context.setView(getView());
        service.initParam(context);
        return context;
    }

    @Override
    public void afterBindData(EventObject e) {
        context();
        Object template = getModel().getValue("template");
        if (template instanceof DynamicObject) {
            service.loadComponents((DynamicObject) template);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        PdsCompTplContext context = context();
        context.setBeforeDoOperationEventArgs(e);
        service.beforeDoOperation(context);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        PdsCompTplContext context = context();
        context.setPropertyChangeArgs(e);
        service.propertyChanged(context);
    }
}
