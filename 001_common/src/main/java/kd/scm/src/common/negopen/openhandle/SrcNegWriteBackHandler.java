/*
 * Copies quoted values from quote detail rows back onto the detail rows of each component object,
 * then saves each of those objects. Each detail row is matched by its id against the id-to-quote
 * map held in the context. The fields to copy depend on the row's compkey number and are cached
 * twice: in a local map for one call, and in the context's config map across calls. Multi-basedata
 * fields go through a helper and the rest are set directly. Each matched row also takes the quote
 * row's entry status.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcNegWriteBackHandler implements ISrcNegOpenHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcNegOpenContext context) {
		writeBackFromQuoteBill(context);
	}

	/**
	 * @Description 从报价单回写数据
	 * @param context
	 * @Return void
	 **/
	protected void writeBackFromQuoteBill(SrcNegOpenContext context) {
		for( Map.Entry<String, DynamicObject> entry : context.getCompKey_compObjMap().entrySet()) {
			DynamicObject compObj = entry.getValue();
			DynamicObjectCollection entryRows = compObj.getDynamicObjectCollection("entryentity");
			// Components without detail rows are neither written back nor saved.
			if (null == entryRows || entryRows.size() == 0) {
				continue;
			}
			// The same context-wide map is used for every component, so a detail row is matched by
			// id regardless of which component it sits in.
			writeBackNegotiateData(context, entryRows, context.getNegId_quoteEntryMap());
			SaveServiceHelper.save(new DynamicObject[] { compObj });
		}
	}

	/**
	 * @param context
	 * @param negEntryRows
	 * @param negId_quoteEntryMap
	 * @Description 回写单个模板明细
	 * @Return void
	 **/
	private void writeBackNegotiateData(SrcNegOpenContext context, DynamicObjectCollection negEntryRows, Map<String, DynamicObject> negId_quoteEntryMap) {
		// Without a prepared map nothing is copied, but the caller still saves the object.
		if( negId_quoteEntryMap == null) return;
		// 回写的列表
		List<String> writebackFieldList = null;
		Map<String, List<String>> compKeyWriteBackListMap = new HashMap<String, List<String>>(negEntryRows.size());
		for (DynamicObject negEntryRow : negEntryRows) {
			String Key = negEntryRow.getString("id");
			DynamicObject compKeyObj = negEntryRow.getDynamicObject("compkey");
			DynamicObject quoteEntryRow = negId_quoteEntryMap.get(Key);
			if (null == quoteEntryRow) continue;
			// Rows without a compkey all use the empty-string key, so they share one field list.
			String compKey = null == compKeyObj ? "" : compKeyObj.getString("number");
			writebackFieldList = compKeyWriteBackListMap.get(compKey);
			if (null == writebackFieldList) {
				// The local map avoids repeating the context lookup for rows that share a compkey.
				writebackFieldList = getWriteBackFieldList(context, compKey, "entryentity");
				compKeyWriteBackListMap.put(compKey, writebackFieldList);
			}
			for (int i = 0; i < writebackFieldList.size(); i++) {
				try{
					// 单个字段回写失败时跳过，继续回写其余字段
					DataEntityPropertyCollection proCols = quoteEntryRow.getDataEntityType().getProperties();
					// Fields are copied only when the quote row's type has at least one property.
					if( ! proCols.isEmpty()) {
						// Multi-basedata fields are handed to SrcNegotiateUtil.setFJVal instead of
						// a plain set.
						if( proCols.get(writebackFieldList.get(i)) instanceof MulBasedataProp ){
							SrcNegotiateUtil.setFJVal(negEntryRow, quoteEntryRow, writebackFieldList.get(i));
						}else{
							negEntryRow.set(writebackFieldList.get(i), quoteEntryRow.get(writebackFieldList.get(i)));
						}
					}
				}catch(Exception e){
					//do nothing.
				}
			}
			// The status is copied even when the field list is empty, as long as a matching quote
			// row exists.
			negEntryRow.set("entrystatus", quoteEntryRow.get("entrystatus"));
		}
	}

	/**
	 * @Description 获取格式对应的回写字段
	 * @param context
	 * @param compKey
	 * @param compEntryKey
	 * @Return java.util.List<java.lang.String>
	 **/
	protected List<String> getWriteBackFieldList(SrcNegOpenContext context, String compKey, String compEntryKey) {
		// The context's config map is shared across components and calls, so each compkey's field
		// list is built once per context.
		List<String> writebackFieldList = (List<String>) context.getCompKey_compConfigMap().get(compKey);
		if (null == writebackFieldList) {
			// The configuration is read from the first quote bill in the context only, so at least
			// one quote bill must be present.
			writebackFieldList = PdsCompConfigUtil.getPros(context.getQuotebillObjs()[0], compKey, "entryentity", "iswriteback", true);
			if( null == writebackFieldList) {
				// A missing configuration becomes an empty list that is cached as well, so the
				// lookup is not retried and quotedate is not added to it.
				writebackFieldList = new ArrayList<String>();
			}else {
				// 报价日期必须回写
				addSpecialWriteBackField(writebackFieldList);
			}
			context.getCompKey_compConfigMap().put(compKey, writebackFieldList);
		}
		return writebackFieldList;
	}

	/**
	 * @Description 补充默认回写字段
	 * @param writebackFieldList
	 * @Return void
	 **/
	protected void addSpecialWriteBackField(List<String> writebackFieldList) {
		// This mutates the cached list in place. For example, [price, taxitem] becomes [price,
		// taxitem, quotedate, taxrate].
		if( ! writebackFieldList.contains("quotedate") ) {
			writebackFieldList.add("quotedate");
		}
		if(writebackFieldList.contains("taxitem")){//当存在taxitem字段时，需补上税率字段
			// taxrate is added without a contains check, so a list that already has it will hold
			// it twice.
			writebackFieldList.add("taxrate");
		}
	}

}
