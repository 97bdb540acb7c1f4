/*
 * Carries the form view to every bid-opening handler; the view is the only state it holds.
 */
package kd.scm.src.common.bidopen;

import kd.bos.form.IFormView;

/**
 * 开标公共处理上下文
 */
public class SrcBidOpenContext {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
