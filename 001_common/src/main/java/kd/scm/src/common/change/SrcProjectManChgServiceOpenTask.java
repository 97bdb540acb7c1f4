/*
 * Reassigns the handlers of pending bid-opening distribution bills and encrypt/decrypt task bills
 * after project members change. Per bid-opening scheme type, it first obtains the role ids that
 * act as openers and as encrypters. It then builds maps from old handler to new handler out of
 * change rows whose role belongs to those sets. Finally it loads the project's unfinished bills
 * for each affected entity, swaps handlers that have a mapping, and saves only the changed bills.
 * Every path returns success, and the message is set only when some mapping existed.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 项目成员变更、更新开标分发、加解密任务处理人
 */
public class SrcProjectManChgServiceOpenTask implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        // Success is set up front, so the early returns below report success with no message.
        result.setSuccess(true);

        //变更单对象
        final DynamicObject chgObj = handleEvent.getObj();

        long projectId = chgObj.getLong("project.id");

        //检查是否有开标角色、加解密角色
        Map<String, Set<Long>> openRoleMap = new HashMap<String, Set<Long>>(); //key:开标方案类型,value:角色id集合
        Map<String, Set<Long>> encryptRoleMap = new HashMap<String, Set<Long>>(); //key:开标方案类型,value:角色id集合
        // Both maps are filled in place, keyed by scheme type.
        PdsOpenControlUtils.getSchemeRoleMap(projectId, openRoleMap, encryptRoleMap);
        // When no opening or encryption roles are configured, there is no handler to reassign.
        if (openRoleMap.size() == 0 && encryptRoleMap.size() == 0) {
            return result;
        }

        //更新开标任务、加解密任务的处理人，则检查是否有变更
        Map<String, Map<Long, Long>> openRoleUserMap = new HashMap<String, Map<Long, Long>>(); //key:开标方案类型,value:key:原处理人,value:新处理人
        Map<String, Map<Long, Long>> encryptRoleUserMap = new HashMap<String, Map<Long, Long>>(); //key:开标方案类型,value:key:原处理人,value:新处理人
        DynamicObject proManChgObj = TemplateUtil.getCompData(chgObj, "src_projectman_chg");
        // Fills both user maps in place from the change component's rows.
        getRoleUserMap(proManChgObj, openRoleMap, encryptRoleMap, openRoleUserMap, encryptRoleUserMap);
        if (openRoleUserMap.size() == 0 && encryptRoleUserMap.size() == 0) {
            return result;
        }

        //更新开标分发
        if (openRoleUserMap.size() > 0) {
            // One helper serves both entities, and the entity name selects which completion flag
            // filters the bills.
            updateBidder(projectId, openRoleUserMap, "pds_bidopendetail");
        }

        //更新加解密任务
        if (encryptRoleUserMap.size() > 0) {
            updateBidder(projectId, encryptRoleUserMap, "pds_encryptdetail");
        }

        String message = ResManager.loadKDString("开标任务处理人、加解密任务处理人变更成功", "SrcProjectManChgServiceOpenTask_2", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);

        return result;
    }

    /**
     * 更新开标分发、解密任务处理人
     *
     * @param projectId
     * @param openRoleUserMap
     * @param entityName
     */
    private void updateBidder(long projectId, Map<String, Map<Long, Long>> openRoleUserMap, String entityName) {
        //获取开标分发、加解密单据
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Only bills that are not terminated are loaded. The flags below also skip tasks that are
        // already opened or decrypted, so finished tasks keep their handler.
        qfilter.and("isterminate", "=", "0");
        if ("pds_encryptdetail".equals(entityName)) {
            qfilter.and("isdecrypt", "=", "0");
        }
        if ("pds_bidopendetail".equals(entityName)) {
            qfilter.and("isbidopen", "=", "0");
        }
        DynamicObject[] rows = PdsCommonUtils.loadBillObjsByQFilter(entityName, qfilter);
        // Nothing to update or save when the query finds no bill.
        if (null == rows || rows.length == 0) {
            return;
        }

        // Changed bills are gathered so that they are saved in a single call.
        List<DynamicObject> objList = new ArrayList<DynamicObject>(rows.length);
        for (DynamicObject row : rows) {
            //更新处理人
            updateBidder(entityName, row, openRoleUserMap, objList);
        }
        if (objList.size() > 0) {
            PdsCommonUtils.saveDynamicObjects(objList);
        }
    }

    /**
     * Changes one bill's handler when its scheme type has a mapping for the current handler. A
     * changed bill is added to objList, and nothing is saved here.
     */
    private void updateBidder(String entityName, DynamicObject row, Map<String, Map<Long, Long>> roleUserMap, List<DynamicObject> objList) {
        String openType = row.getString("opentype");
        // The bill's "opentype" selects the per-type map. Bills of a type without any mapping are
        // left as they are.
        Map<Long, Long> userMap = roleUserMap.get(openType);
        if (null == userMap || userMap.size() == 0) {
            return;
        }

        // The current handler id is looked up as an old-handler key. The bill changes only when
        // the converted new id is positive.
        long newBidderId = PdsCommonUtils.object2Long(userMap.get(row.getLong("bidder.id")));
        if (newBidderId > 0) {
            row.set("bidder", newBidderId);
            // An encryption task that is already encrypted also has its code, flag and date
            // cleared along with the handler change.
            if ("pds_encryptdetail".equals(entityName) && (row.getString("isencrypt").equals("true"))) {
                //将加解密分发任务设置为未加密
                row.set("encryptcode", null);
                row.set("isencrypt", "0");
                row.set("encryptdate", null);
            }
            // Only bills whose handler changed are queued for saving.
            objList.add(row);
        }
    }

    /**
     * 获取项目成员变更的原处理人-新处理
     *
     * @param proManChgObj
     * @param openRoleMap
     * @param encryptRoleMap
     * @param openRoleUserMap
     * @param encryptRoleUserMap
     */
    public void getRoleUserMap(DynamicObject proManChgObj, Map<String, Set<Long>> openRoleMap, Map<String, Set<Long>> encryptRoleMap, Map<String, Map<Long, Long>> openRoleUserMap, Map<String, Map<Long, Long>> encryptRoleUserMap) {
        //角色id加入到map中
        DynamicObjectCollection rows = proManChgObj.getDynamicObjectCollection("entryentity");
        // Each change row is tried against scheme types "1", "2" and "3". A role configured under
        // several types is therefore mapped under each of them.
        for (DynamicObject row : rows) {
            //按开标方案类型1、2、3逐一处理
            addUserKeyToMap("1", row, openRoleMap, encryptRoleMap, openRoleUserMap, encryptRoleUserMap);
            addUserKeyToMap("2", row, openRoleMap, encryptRoleMap, openRoleUserMap, encryptRoleUserMap);
            addUserKeyToMap("3", row, openRoleMap, encryptRoleMap, openRoleUserMap, encryptRoleUserMap);
        }
    }

    /**
     * 将成员变化单中多处理人信息分对应，保存到map中
     *
     * @param type               开标方案类型
     * @param row
     * @param openRoleMap        字段:开标角色集合
     * @param encryptRoleMap     字段:加解密角色集合
     * @param openRoleUserMap    字段:开标角色改变后的处理人集合
     * @param encryptRoleUserMap 字段:解密角色改变后的处理人集合
     */
    private void addUserKeyToMap(String type, DynamicObject row, Map<String, Set<Long>> openRoleMap, Map<String, Set<Long>> encryptRoleMap, Map<String, Map<Long, Long>> openRoleUserMap, Map<String, Map<Long, Long>> encryptRoleUserMap) {
        // A row counts only when the role, the current member and the new member are all set, that
        // is, none of the ids is 0.
        long bizroleId = row.getLong("bizrole.id");
        long bidderId = row.getLong("bidder.id");
        long newBidderId = row.getLong("newbidder.id");
        if (bizroleId == 0L || bidderId == 0L || newBidderId == 0L) {
            return;
        }

        // The same row is checked against the opening roles and the encryption roles
        // independently, so it can land in both user maps.
        addUserKeyToMap(type, bizroleId, bidderId, newBidderId, openRoleMap, openRoleUserMap);
        addUserKeyToMap(type, bizroleId, bidderId, newBidderId, encryptRoleMap, encryptRoleUserMap);
    }

    /**
     * 角色属于该开标方案类型时，记录原处理人到新处理人的对应关系
     */
    private void addUserKeyToMap(String type, long bizroleId, long bidderId, long newBidderId, Map<String, Set<Long>> roleMap, Map<String, Map<Long, Long>> roleUserMap) {
        // Records the pair only when the role is configured for this scheme type. For example,
        // with roleMap {"1": {7}}, a row with role 7 and member 10 changed to 20 gives roleUserMap
        // {"1": {10: 20}}.
        if (null != roleMap.get(type) && roleMap.get(type).contains(bizroleId)) {
            Map<Long, Long> userMap = roleUserMap.get(type);
            if (null == userMap) {
                userMap = new HashMap<Long, Long>();
            }
            // A later row with the same old member replaces the earlier new member for that type.
            userMap.put(bidderId, newBidderId);
            // Putting the map back stores a newly created one, and is harmless for an existing
            // one.
            roleUserMap.put(type, userMap);
        }
    }

}
