/*
 * Automatically starts bidding for compete bills that are already examined, have auto-confirm set
 * to "1", sit at the compete node and have an open date within five minutes of now. Each bill must
 * pass verification and win a per-project lock. It then gets its open date reset to now, its
 * compete and quote bill status changes collected, and a background countdown daemon started. The
 * collected compete bills and quote bills are saved in two batches only after the loop over all
 * bills ends.
 */
package kd.scm.src.formplugin.vie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcProjectLockUtil;
import kd.scm.src.common.vie.SrcVieFacade;
import kd.scm.src.common.vie.SrcVieFactory;

/**
 * 询比价--自动启动竞价
 */
public class SrcVieAutoStartService implements IPdsAutoTaskExecutor{

	private static final long serialVersionUID = 1L;

	/**
	 * Synchronized, so overlapping runs on the same executor instance are serialized rather than
	 * run in parallel.
	 */
	public synchronized void execute(PdsAutoTaskContext taskContext) {
		QFilter qfilters = buildQFilter();
		DynamicObjectCollection billObjs = QueryServiceHelper.query("src_competebill",
				"id,opendate", qfilters.toArray());
		if (null == billObjs || billObjs.size() == 0) {
			BizLog.log(String.format(ResManager.loadKDString("%1$s--自动启动竞价：没有符合自动启动竞价的项目，查询条件：%2$s",
					"SrcVieAutoStartService_0", "scm-src-formplugin", new Object[0]), this.getClass(),
					qfilters.toString()));
			return;
		}

		List<DynamicObject> competeBillObjs = new ArrayList<DynamicObject>(1);
		List<DynamicObject> quoteBillObjs = new ArrayList<DynamicObject>(8);

		for (DynamicObject billObj : billObjs) {

			// Verification signals success only with the literal "succed"; any other return value
			// is treated as the failure detail, logged, and the bill skipped.
			String result = SrcVieUtils.verifyBidStart(billObj.getLong("id"));
			if (!"succed".equals(result)) {
				BizLog.log(String.format(ResManager.loadKDString("%1$s--自动启动竞价：自动启动竞价校验失败，相关信息：%2$s",
						"SrcVieAutoStartService_1", "scm-src-formplugin", new Object[0]), this.getClass(), result));
				continue;
			}

			String lockKey = SrcProjectLockUtil.getAutoTaskLockKey("vieAutoStartLock", billObj.getLong("id"));
			// A lock that cannot be taken means another run already holds this project, so the
			// bill is skipped silently.
			if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
				continue;
			}
			PdsVieContext context = SrcVieFactory.getSrcVieInitContext().createVieContext(
					billObj.getLong("id"));
			// The new open date is set on the queried row, which autoStartHandle hands to
			// setCompeteBillStatus.
			billObj.set("opendate", TimeServiceHelper.now());
			autoStartHandle(competeBillObjs, quoteBillObjs, billObj);
			//竞价倒计时后台守护线程
			startCDByTimeOutDaemon(context);
		}

		// Nothing is persisted until every bill has been handled, so an exception mid-loop leaves
		// earlier bills unsaved.
		SaveServiceHelper.save(competeBillObjs.toArray(new DynamicObject[competeBillObjs.size()]));
		SaveServiceHelper.save(quoteBillObjs.toArray(new DynamicObject[quoteBillObjs.size()]));
	}

	private QFilter buildQFilter() {
		Date currentDate = TimeServiceHelper.now();
		QFilter qfilters = ExtFilterUtils.getStringFilter("bidstatus", BidStatusEnum.BEENEXAMINED.getVal());
		// The window spans 300 seconds either side of now: at 10:00:00 it matches open dates from
		// 09:55:00 through 10:05:00.
		Date dateFrom = SrcDateUtils.addDateBySeconds(currentDate, -300);  
		qfilters.and("opendate", ">=", dateFrom);
		Date dateTo = SrcDateUtils.addDateBySeconds(currentDate, 300);  
		qfilters.and("opendate", "<=", dateTo);
		qfilters.and("autoconfirm", "=", "1");
		qfilters.and("currentnode.number", "=", PdsBizNodeEnums.COMPETE.getValue());
		return qfilters;
	}

	/**
	 * 启动单个项目
	 */
	private void autoStartHandle(List<DynamicObject> competeBillObjs, List<DynamicObject> quoteBillObjs,
			DynamicObject billObj) {
		long projectId = billObj.getLong("id");
		DynamicObject competebillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
		DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(competebillObj, null);
		SrcVieFacade.setCompeteBillStatus(billObj, competebillObj, turnsObj, competeBillObjs);
		// With no previous turns record, both the round and the bidding round default to "1".
		SrcVieFacade.setQuoteBillStatus(projectId, turnsObj == null ? "1" : turnsObj.getString("turns"),
				turnsObj == null ? "1" : turnsObj.getString("vieturns"), quoteBillObjs);
	}
	private void startCDByTimeOutDaemon(PdsVieContext context)
	{
		// The daemon runs on the named thread pool, so execute does not wait for the countdown.
		ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown", () ->
		{
			SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(context);
		});
	}
}
