// Stand-in for the platform: a data upgrade run while an application's version is installed.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** Runs before the version's upgrade SQL; the result is shown in the upgrade log. */
    UpgradeResult beforeExecuteSqlWithResult(String ver, String curIteration, String dbRouteKey, String fileName);
}
