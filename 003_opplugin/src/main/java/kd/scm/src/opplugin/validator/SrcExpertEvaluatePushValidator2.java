/*
 * Blocks pushing an expert evaluation when a configured scorer is also one of its experts, so that
 * no one scores themselves. It loads the scorer multi-select values from this bill's evaluation
 * config rows and collects the expert user ids from this bill's expert rows. It then intersects
 * the two id sets. A non-empty intersection is turned into user names for the failure message;
 * otherwise the context is left as it was.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 专家评标 - 推送校验
 * 评委与专家重叠，评委不允许自己评自己
 *
 */
public class SrcExpertEvaluatePushValidator2 implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    /**
     * 逻辑说明：评委与专家重复校验(验证是否被自己评价)
     * 取出评委配置的评委和专家评标的专家用户，取交集，存在交集即表示评委给自己评标了。
     */
    @Override
    public void validate(SrcValidatorData context) {
        long billId = SrmCommonUtil.getPkValue(context.getBillObj());
        // The same billid filter serves the config load and the expert query, so both sides belong
        // to this bill.
        QFilter qFilter = new QFilter("billid", "=", billId);
        DynamicObject[] scorers = BusinessDataServiceHelper.load("src_evaluateconfigf7", "scorer", qFilter.toArray());
        if (scorers.length == 0) {
            return;
        }
        // Scorer ids from every config row merge into one set, so an id repeated across rows
        // counts once.
        Set<Long> scorerSet = new HashSet<>(4);
        for (DynamicObject scorer : scorers) {
            scorerSet.addAll(MultiBasedataUtils.getBasedataIdSet(scorer, "scorer"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateexpertf7", "supplier.user.id", qFilter.toArray());
        if (rows.size() == 0) {
            return;
        }
        Set<Long> expertSet = rows.stream().map(e -> e.getLong("supplier.user.id")).collect(Collectors.toSet());
        Set<Long> userSet = PdsCommonUtils.getIntersectSet(scorerSet, expertSet);
        if (userSet.size() > 0) {
            QFilter qfilter = new QFilter("id", "in", userSet);
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "number,name", qfilter.toArray());
            // Names go into a set, so two users with the same name appear once, and they are
            // joined with commas; for example, ids {7, 9} become "A,B".
            Set<String> userNames = users.stream().map(e -> e.getString("name")).collect(Collectors.toSet());
            context.setMessage(String.format(ResManager.loadKDString("这些评委与专家重叠，评委不允许自己评自己： %1$s",
                    "SrcExpertEvaluatePushValidator2_0", "scm-src-opplugin", new Object[] {}), String.join(",", userNames)));
            context.setSucced(false);
            return;
        }
    }
}
