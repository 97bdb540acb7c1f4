/*
 * This plugin lists the discarded purchase-list entries (status "H") of the parent project in
 * "entryentity". Each row shows how many supplier rows on the same purchase list have status B, C
 * or I, stored as "effectiveqty". beforeBindData builds the full list and hides the package column
 * for single-package bills. The three toolbar items on "advcontoolbarap" rebuild the list in one
 * of three modes: all rows, rows whose count is exactly 1, or rows whose count is 0. setGridColor
 * shows counts of "1" or "0" in red.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.GridColorStyleUtils;

public class SrcBiddiscardEdit extends AbstractFormPlugin {
	/**
	 * These are the display modes that summaryAndDisplay compares against: all rows, count equal
	 * to 1, and count equal to 0.
	 */
	static final String showall = "1", showsole = "2", noquote = "3";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar advToolBar = getControl("advcontoolbarap");
		if (null != advToolBar) {
			advToolBar.addItemClickListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		summaryAndDisplay(showall);
		// 标包
		if (!(Boolean) this.getModel().getValue("ismultipackage")) {
			getView().setVisible(Boolean.FALSE, "package");
		}
	}

	public void summaryAndDisplay(String summarytype) {
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}

		DynamicObject projectObj = parentView.getModel().getDataEntity();
		// The cast requires the parent's primary key to be a Long.
		long projectId = (long) projectObj.getPkValue();

		// Only purchase-list rows with a supplier are read, both for counting and for display.
		QFilter qFilter = new QFilter("project.id", "=", projectId)
				.and(new QFilter("supplier.id", ">", 0L));
		String selectFields = "purlist.id,package.id,material.id,materialnane,suppliertype,supplier.id,entrystatus";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields,
				new QFilter[] { qFilter });
		// Rows are grouped by purchase list, and each group's count covers only statuses B, C and
		// I; "H" rows are listed but not counted.
		Map<String, List<DynamicObject>> groupMap = rows.stream()
				.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
		Map<String, Integer> qtyMap = new HashMap<>(groupMap.size());
		for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
			int qty = (int) entry.getValue().stream().filter(row -> "B".equals(row.getString("entrystatus"))
					|| "C".equals(row.getString("entrystatus")) || "I".equals(row.getString("entrystatus"))).count();
			qtyMap.put(entry.getKey(), qty);
		}
		// An empty map means the query returned no rows, so the return comes before the delete and
		// the entry is not cleared.
		if (qtyMap.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The entry is cleared before it is rebuilt, so switching modes replaces the rows; a mode
		// that matches nothing leaves the grid empty.
		model.deleteEntryData("entryentity");
		TableValueSetter ts = new TableValueSetter();
		int i = 0;
		for (DynamicObject row : rows) {
			String entrystatus = row.getString("entrystatus");
			if (!"H".equals(entrystatus)) {
				continue;
			}
			// Every purchase-list ID in rows is a key of qtyMap, so this lookup never returns null
			// before unboxing.
			int qty = qtyMap.get(row.getString("purlist.id"));
			// 显示方案（1-全部 2：流单数=1 3：流单数=0）
			if ((qty != 1) && summarytype.equals(showsole)) {
				continue;
			}
			if ((qty != 0) && summarytype.equals(noquote)) {
				continue;
			}
			ts.set("package", row.getLong("package.id"), i);
			ts.set("material", row.getLong("material.id"), i);
			ts.set("materialnane", row.getString("materialnane"), i);
			ts.set("suppliertype", row.getString("suppliertype"), i);
			ts.set("supplier", row.getLong("supplier.id"), i);
			// The index advances only when a row is written, keeping row indexes contiguous.
			ts.set("effectiveqty", qty, i++);
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	public void setGridColor() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("view", this.getView());
		paraMap.put("entryname", "entryentity");
		paraMap.put("fieldname", "effectiveqty");
		// The condition values are strings compared against "effectiveqty".
		List<String> qtyList = new ArrayList<String>();
		qtyList.add("1");
		qtyList.add("0");
		paraMap.put("condition", qtyList);
		paraMap.put("forecolor", "#ff0000");
		paraMap.put("backcolor", null);
		GridColorStyleUtils.setGridColor(paraMap);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String keyOp = evt.getItemKey();
		switch (keyOp) {
		case "bar_showall":
			summaryAndDisplay(showall);
			break;
		case "bar_showsole":
			summaryAndDisplay(showsole);
			break;
		case "bar_noquote":
			summaryAndDisplay(noquote);
			break;
		default:
			break;
		}
	}
}
