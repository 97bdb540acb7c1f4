// Stand-in for the sibling library: flow parameters of a bill: invitations are sent when the bill's source
// flow (srctype, pds_flowconfig) has isneedinvite.
package kd.scm.pds.common.util;

import kd.bos.entity.datamodel.IDataModel;

public class PdsParameterUtils {

    public static boolean isInviteByParam(IDataModel model) {
        return model.getDataEntity().getBoolean("srctype.isneedinvite");
    }
}
