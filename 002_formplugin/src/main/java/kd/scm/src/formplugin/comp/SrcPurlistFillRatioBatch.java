/*
 * Copies each row's system result into its result. A losing row gets a share and confirmed
 * quantity of 0. A winning row whose purchase item has no other winner gets a 100% share, and a
 * winning row keeps a share already filled in when its item has several winners. The confirmed
 * quantity is qty × share / 100, and the entry is refreshed once at the end.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 份额批量处理：按系统判定批量填写结果；标的唯一的中标供应商份额100%，定标数量=数量×份额/100，未中标的份额和定标数量为0
 */
public class SrcPurlistFillRatioBatch implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
		String win = ResultStatusEnums.WIN.getValue();
		// 每个标的按系统判定中标的行数
		Map<Long, Long> winCount = rows.stream().filter(row -> win.equals(row.getString("sysresult")))
				.collect(Collectors.groupingBy(row -> row.getLong("purlist.id"), Collectors.counting()));
		// The counts are taken before any row is changed, so they reflect the system results
		// alone.
		for (DynamicObject row : rows) {
			// The result is copied on every row, including losing ones, before the branch below.
			row.set("result", row.getString("sysresult"));
			if (!win.equals(row.getString("sysresult"))) {
				row.set("orderratio", BigDecimal.ZERO);
				row.set("cfmqty", BigDecimal.ZERO);
				continue;
			}
			// 多个中标供应商时保留已填份额
			if (winCount.get(row.getLong("purlist.id")) == 1) {
				// The map holds a count for every item that has a winning row, so the lookup for a
				// winning row is never null.
				row.set("orderratio", new BigDecimal("100"));
			}
			BigDecimal ratio = row.getBigDecimal("orderratio") == null ? BigDecimal.ZERO : row.getBigDecimal("orderratio");
			BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
			// Dividing by 100 always gives an exact result, so divide needs no rounding mode. For
			// example, qty 50 with share 30 gives 1500 / 100 = 15. A missing qty or share counts
			// as 0.
			row.set("cfmqty", qty.multiply(ratio).divide(new BigDecimal("100")));
		}
		context.getView().updateView("entryentity");
	}
}
