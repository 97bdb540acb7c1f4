// Stand-in for the platform: the views open in this session, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.FormHost;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormHost.view(pageId);
    }
}
