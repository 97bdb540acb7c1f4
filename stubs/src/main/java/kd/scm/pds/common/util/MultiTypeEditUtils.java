// Stand-in for the sibling library: the parameter dialog (pds_def_param) for a value of a given type
// (paramtype): custom params paramtype, value, basedata (JSON) and combolist (the choices, value=caption).
package kd.scm.pds.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;

public class MultiTypeEditUtils {

    public static FormShowParameter createParamValue(String paramType, String value, String basedataInfo, List<ComboItem> comboList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("paramtype", paramType);
        parameter.setCustomParam("value", value);
        parameter.setCustomParam("basedata", basedataInfo);
        parameter.setCustomParam("combolist", comboList == null ? null : comboList.stream().map(ComboItem::toString).collect(Collectors.toList()));
        return parameter;
    }
}
