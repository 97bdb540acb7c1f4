/*
 * For projects whose managetype is "2", requires the config entries to cover as many distinct
 * packages as src_bidopenpackage lists for the project. Both package sets come from overloads of
 * getPackageSet. Only the sizes are compared, not the members. For example, a project with 3
 * packages and entries covering 2 distinct packages fails. A package repeated in the entries
 * counts once.
 */
package kd.scm.src.opplugin.validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验资审设置的分录信息是否正确
 *
 */
public class SrcAptitudeConfigPackageValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();
        // The bill's id doubles as the project id for both the src_project lookup and the billid
        // filter.
        long projectId = billObj.getLong("id");
        // 仅管理方式为按标段时需要校验
        QFilter qfilter = new QFilter("id", "=", projectId);
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "managetype", qfilter.toArray());
        String manageType = projectObj.getString("managetype");
        if (!"2".equals(manageType)) {
            return;
        }

        Set<Long> allPackages = getPackageSet(projectId);

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        Set<Long> cfgPackages = getPackageSet(rows);

        if (allPackages.size() != cfgPackages.size()) {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(
                    ResManager.loadKDString("管理按标段，需要设置所有标段的资审方案", "SrcAptitudeConfigPackageValidator_0", "scm-src-opplugin"));
        }
    }

    private Set<Long> getPackageSet(long projectId) {
        QFilter qfilter = new QFilter("billid", "=", projectId);
        DynamicObjectCollection rows =
                QueryServiceHelper.query("src_bidopenpackage", "package.id", qfilter.toArray());
        return getPackageSet(rows);
    }

    /**
     * Shared by the query result and the bill entries, since both expose package.id. Duplicate ids
     * collapse in the set.
     */
    private Set<Long> getPackageSet(DynamicObjectCollection rows) {
        if (rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet());
    }

}
