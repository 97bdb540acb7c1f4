// Stand-in for the platform: before a form opens; the source is its show parameter.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object showParameter) {
        super(showParameter);
    }
}
