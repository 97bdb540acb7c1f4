// Stand-in for the platform: a form view, its data model and what a person would see (the form host implements it).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();
}
