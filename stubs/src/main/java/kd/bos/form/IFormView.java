// Stand-in for the platform: a form view, its data model and what a person would see (the form host implements it).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void download(String url);

    void close();
}
