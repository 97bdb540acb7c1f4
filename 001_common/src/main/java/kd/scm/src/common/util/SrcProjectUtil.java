/*
 * Answers status questions about a sourcing project through existence queries, and creates a new
 * saved bill with its source type and flow config set. The bill passed to isEnded may be the
 * project or any of its flow bills, since they share the project id.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * 寻源项目的公共方法
 */
public class SrcProjectUtil {

    /**
     * 项目是否已商务开标：有任一标段已商务开标
     *
     * @param projectId 项目id
     * @return 是否已商务开标
     */
    public static boolean hasBizOpen(Long projectId) {
        // billid holds the project id on the package opening rows, and one row with isbizopen 1 is
        // enough.
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("isbizopen", "=", "1");
        return QueryServiceHelper.exists("src_bidopenpackage", filter.toArray());
    }

    /**
     * 单据所属项目是否已终止：与单据同 id 的寻源项目业务状态为已终止
     *
     * @param billObj 项目或其流程单据
     * @return 是否已终止
     */
    public static boolean isEnded(DynamicObject billObj) {
        QFilter filter = new QFilter("id", "=", billObj.getPkValue());
        filter.and("bizstatus", "=", SrcBizStatusEnum.ENDED.getVal());
        return QueryServiceHelper.exists("src_project", filter.toArray());
    }

    /**
     * 项目是否为快速采购：项目寻源类型（pds_flowconfig）的参数 isquickpur
     *
     * @param projectObj 寻源项目
     * @return 是否快速采购
     */
    public static boolean isQuickPur(DynamicObject projectObj) {
        // The flag is read from the parameters of the project's flow config, with false passed as
        // the default value.
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                projectObj.getLong("srctype.id"), "isquickpur", Boolean.FALSE, projectObj.getPkValue()));
    }

    /**
     * 新建一张暂存的单据（如寻源项目），带寻源方式与寻源类型，返回其id
     *
     * @param entityName 单据标识
     * @param sourceType 寻源方式编码（pds_sourcetype）
     * @param srcTypeId  寻源类型id（pds_flowconfig）
     * @return 新单据id
     */
    public static long createNewBillId(String entityName, String sourceType, long srcTypeId) {
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        // The source type is found by its number, and only its id is loaded.
        billObj.set("sourcetype", BusinessDataServiceHelper.loadSingle("pds_sourcetype", "id",
                new QFilter[] {new QFilter("number", "=", sourceType)}));
        billObj.set("srctype", BusinessDataServiceHelper.loadSingle(srcTypeId, "pds_flowconfig"));
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        // The primary key is read after saving and cast to long.
        return (long) billObj.getPkValue();
    }
}
