/*
 * Manages each user's saved list of "usual" people and copies picked people back into the calling
 * form. getBillId finds or creates the current user's src_usualuser bill for a form key.
 * addToUsualUser and addToUsualScorer append new people to that bill through createNewEntry,
 * skipping bidder ids that are already present. createMemberEntryData and createScorerEntryData
 * copy the rows selected in this view into the parent form's "entryentity". getUserInfo fills a
 * row's contact fields from bos_user.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.expertfilter.selecttool.PdsExpertSelectUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;

public class SrcUsualUserUtils {

	/**
	 * 根据标识获取当前用户的常用人员单据ID，不存在时新建
	 */
	public static long getBillId(String compkey) {
		DynamicObject billObj = null;
		if (StringUtils.equals(compkey, "src_project_man") || StringUtils.equals(compkey, "src_project_reference")
				|| StringUtils.equals(compkey, "src_bidopen_config")) {
			// These three form keys share one bill, which is stored under "src_project_man".
			compkey = "src_project_man";
		}
		QFilter qFilter = new QFilter("compkey", "=", compkey)
				.and("creator", "=", RequestContext.get().getCurrUserId());
		// Looks for an existing bill by form key and by the current user as creator.
		billObj = BusinessDataServiceHelper.loadSingle("src_usualuser", "id", new QFilter[] { qFilter });
		if (billObj != null) {
			return (Long) billObj.getPkValue();
		}
		billObj = BusinessDataServiceHelper.newDynamicObject("src_usualuser");
		billObj.set("creator", RequestContext.get().getCurrUserId());
		// 记录标识并作为查询条件
		billObj.set("compkey", compkey);
		SaveServiceHelper.save(new DynamicObject[] { billObj });
		// The id is read only after the new bill is saved.
		return (Long) billObj.getPkValue();

	}

	public static void createMemberEntryData(IFormView view) {
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}

		// Copying starts at the parent's current row, and each selected row goes to the next
		// index. For example, current row 2 with three selected rows writes rows 2, 3 and 4,
		// appending a row whenever none exists at that index.
		int index = parentView.getModel().getEntryCurrentRowIndex("entryentity");
		if (index < 0) {
			index = 0;
		}
		EntryGrid grid = (EntryGrid) view.getControl("entryentity");
		int[] rows = grid.getSelectRows();
		if ((rows == null) || (rows.length == 0)) {
			return;
		}

		DynamicObjectCollection entrys = view.getModel().getEntryEntity("entryentity");
		// The property list is taken from the first selected row and applied to every selected
		// row.
		List<String> properties = DynamicObjectUtil
				.getDynamicAllProperties((DynamicObject) entrys.get(rows[0]));
		IDataModel model = parentView.getModel();
		model.beginInit();
		for (int i = 0; i < rows.length; i++) {
			if (null == (model.getEntryRowEntity("entryentity", index))) {
				model.createNewEntryRow("entryentity");
			}
			for (String property : properties) {
				// Reference properties are copied by their id through "property.id". "seq" is
				// skipped so the parent keeps its own row numbering.
				if (((DynamicObject) entrys.get(rows[i])).get(property) instanceof DynamicObject) {
					model.setValue(property,
							((DynamicObject) entrys.get(rows[i]))
									.get(new StringBuilder().append(property).append(".").append("id").toString()),
							index);
				} else {
					if(StringUtils.equals(property, "seq"))
						continue;
					model.setValue(property, ((DynamicObject) entrys.get(rows[i])).get(property), index);
				}
			}
			index++;
		}
		model.endInit();
		// The parent grid is refreshed explicitly once endInit has run.
		view.getParentView().updateView("entryentity");
		view.sendFormAction(view.getParentView());

	}
	
	public static void createScorerEntryData(IFormView view) {
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}

		int index = parentView.getModel().getEntryCurrentRowIndex("entryentity");
		if (index < 0) {
			index = 0;
		}
		EntryGrid grid = (EntryGrid) view.getControl("entryentity");
		int[] rows = grid.getSelectRows();
		if ((rows == null) || (rows.length == 0)) {
			return;
		}
		ExpertContext context = new ExpertContext();
		context.setProjectId(PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue()));
		// Selected bidders who are in the excluded expert set for the parent project are dropped.
		// If all of them are dropped, the parent is left unchanged.
		Set<Long> expertIds = PdsExpertSelectUtils.getExcludedUserIds(context);
		List<Long> userIds = new ArrayList<>(rows.length);
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = (DynamicObject)view.getModel().getEntryRowEntity("entryentity", rows[i]);
			long userId = row.getLong("bidder.id");
			if(!expertIds.contains(userId)) {
				userIds.add(userId);
			}
		}
		if(userIds.size() == 0) {
			return;
		}
		Object[] basedataIds = userIds.toArray();
		
		if (parentView.getModel().getValue("scorer",index) == null) {
			parentView.getModel().createNewEntryRow("entryentity");
		}
		// All remaining users go into the single multi-select "scorer" value of the parent's
		// current row.
		parentView.getModel().setValue("scorer", basedataIds, index);
		view.sendFormAction(view.getParentView());

	}

	public static void getUserInfo(IFormView view, int index) {
		// 工号、手机、邮箱、岗位、部门
		DynamicObject currRow = (DynamicObject) view.getModel().getEntryRowEntity("entryentity", index);
		if (currRow != null) {
			// Department and position are aliased from the user's "entryentity". Only the first
			// result row is used, and if there is no user the fields stay unchanged.
			DynamicObjectCollection userRows = QueryServiceHelper.query("bos_user",
					"id,number,entryentity.dpt dept," + "entryentity.position position,phone,email", new QFilter[] {
							new QFilter("id", "=", currRow.getLong("bidder.id")) });
			if (userRows != null && userRows.size() > 0) {
				view.getModel().setValue("number", userRows.get(0).get("number"), index);
				view.getModel().setValue("dept", userRows.get(0).get("dept"), index);
				view.getModel().setValue("position", userRows.get(0).get("position"), index);
				view.getModel().setValue("phone", userRows.get(0).get("phone"), index);
				view.getModel().setValue("email", userRows.get(0).get("email"), index);
			}
		}
	}
	
	/**
	 * 添加到常用成员
	 */
	public static void addToUsualUser(IFormView view) {
		DynamicObjectCollection memberRows = view.getModel().getEntryEntity("entryentity");
		if (memberRows == null || memberRows.size() == 0) {
			return;
		}
		// The bill is keyed by this view's entity id, using getBillId's key mapping.
		long billId = SrcUsualUserUtils.getBillId(view.getEntityId());
		if (billId == 0) {
			return;
		}
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(billId, "src_usualuser");
		if (userObj == null) {
			return;
		}
		int index = 0;
		Set<String> userSet = new HashSet<>();
		DynamicObjectCollection userRows = userObj.getDynamicObjectCollection("entryentity");
		// 获取当前常用成员数据实体列表
		if (userRows != null && userRows.size() > 0) {
			// New entries are numbered after the existing ones. With 3 existing rows, new fseq
			// values are 3, 4 and so on.
			index = userRows.size();
			// 获取当前常用成员ID集合
			for (DynamicObject userRow : userRows) {
				// Ids are compared as strings. Set.add returns false for ids already saved or
				// repeated in the selection, so each person is added once.
				userSet.add(userRow.getString("bidder.id"));
			}
		}
		List<String> properties = DynamicObjectUtil
				.getDynamicAllProperties(BusinessDataServiceHelper.newDynamicObject("src_usualuser_meta"));
		List<DynamicObject> userObjs = new ArrayList<>();
		for (DynamicObject memberRow : memberRows) {
			String key = memberRow.getString("bidder.id");
			if (userSet.add(key)) {
				createNewEntry(properties, memberRow, userObjs, billId, index++);
			}
		}
		if (userObjs != null && userObjs.size() > 0) {
			// New entries are saved as separate src_usualuser_meta objects, not through the loaded
			// bill's collection.
			SaveServiceHelper.save(userObjs.toArray(new DynamicObject[userObjs.size()]));
		}
		return;
	}
	
	/**
	 * 添加到常用评分人
	 */
	public static void addToUsualScorer(IFormView view) {
		// 从评审要素获取得分成员
		DynamicObjectCollection scorerRows = view.getModel().getEntryEntity("entryentity");
		if (scorerRows == null || scorerRows.size() == 0) {
			return;
		}
		long billId = SrcUsualUserUtils.getBillId(view.getEntityId());
		if (billId == 0) {
			return;
		}
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(billId, "src_usualuser");
		if (userObj == null) {
			return;
		}
		int index = 0;
		Set<String> userSet = new HashSet<>();
		DynamicObjectCollection userRows = userObj.getDynamicObjectCollection("entryentity");
		if (userRows != null && userRows.size() > 0) {
			index = userRows.size();
			// 获取当前常用成员ID集合
			for (DynamicObject userRow : userRows) {
				userSet.add(userRow.getString("bidder.id"));
			}
		}
		//来源于指标中的得分成员
		List<String> properties = new ArrayList<>(Arrays.asList("scorer", "billid","fseq","entryparentid"));
		List<DynamicObject> userObjs = new ArrayList<>();
		long basedataId;
		for (DynamicObject scorerRow : scorerRows) {
			DynamicObjectCollection rows = scorerRow.getDynamicObjectCollection("scorer");
			for (DynamicObject row : rows) {
				// Each row of the "scorer" collection holds one user in "fbasedataid".
				DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
				basedataId = (Long) basedataObj.getPkValue();
				String key = String.valueOf(basedataId);
				if (userSet.add(key)) {
					createNewEntry(properties, row, userObjs, billId, index++);
				}
			}
		}
		if (userObjs != null && userObjs.size() > 0) {
			SaveServiceHelper.save(userObjs.toArray(new DynamicObject[userObjs.size()]));
		}
		return;
	}

	/**
	 * Builds one entry and adds it to userObjs. "billid" and "entryparentid" both get the bill id,
	 * "fseq" gets index, and "scorer" becomes "bidder" plus user details from
	 * SrcClarifyUtils.setUserInfo. "note" is skipped and other references are copied by id. An
	 * exception on one property skips only that property.
	 */
	private static void createNewEntry(List<String> properties, DynamicObject memberRow,
			List<DynamicObject> userObjs, long billId, int index) {
		DynamicObject userObj = BusinessDataServiceHelper.newDynamicObject("src_usualuser_meta");
		long basedataId;
		for (String property : properties) {
			try {
				if (property.equals("billid")) {
					userObj.set(property, billId);
					continue;
				}
				if (property.equals("fseq")) {
					userObj.set(property, index);
					continue;
				}
				if (property.equals("entryparentid")) {
					userObj.set(property, billId);
					continue;
				}
				if (property.equals("scorer")) {
					DynamicObject basedataObj = memberRow.getDynamicObject("fbasedataid");
					basedataId = (Long) basedataObj.getPkValue();
					userObj.set("bidder", basedataId);
					SrcClarifyUtils.setUserInfo(userObj, basedataId);
					continue;
				}
				if(property.equals("note"))
					continue;
				if (memberRow.get(property) instanceof DynamicObject) {
					userObj.set(property, memberRow
							.get(new StringBuilder().append(property).append(".").append("id").toString()));
				} else {
					userObj.set(property, memberRow.get(property));
				}
			} catch (Exception e) {
			}
		}
		userObjs.add(userObj);
	}
	
}
