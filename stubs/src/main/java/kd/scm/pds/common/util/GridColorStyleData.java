// Stand-in for the sibling library: which rows of a view's grid get which background: the rows whose field
// value is in the condition, over the listed columns (a list) or the rows of the entry (a bill's grid).
package kd.scm.pds.common.util;

import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;

public class GridColorStyleData {

    private IFormView view;
    private String entryName;
    private String fieldName;
    private List<String> fieldList;
    private Set<String> condition;
    private String backColor;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public Set<String> getCondition() {
        return condition;
    }

    public void setCondition(Set<String> condition) {
        this.condition = condition;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
