// Stand-in for the sibling library: common conversions and project settings.
package kd.scm.pds.common.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.ParamUtil;

public class PdsCommonUtils {

    public static long object2Long(Object value) {
        return Values.toLong(value);
    }

    /** The ids in the value: a collection, or text separated by commas. */
    public static Set<Long> object2Set(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList(String.valueOf(value).split(","));
        items.stream().filter(item -> !String.valueOf(item).trim().isEmpty()).forEach(item -> ids.add(Values.toLong(String.valueOf(item).trim())));
        return ids;
    }

    @SafeVarargs
    public static <T> Set<T> buildSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Whether entry rows repeat: as {@link kd.scm.common.util.SrmCommonUtil#isRepeatForEntry}. */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field, String field2, String field3) {
        return SrmCommonUtil.isRepeatForEntry(rows, field, field2, field3);
    }

    /** The values that both sets hold. */
    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        Set<T> both = new HashSet<>(first);
        both.retainAll(second);
        return both;
    }

    /** Whether both collections hold the same elements, each as often. */
    public static boolean isEqualCollection(Collection<?> first, Collection<?> second) {
        Map<Object, Integer> counts = new HashMap<>();
        first.forEach(item -> counts.merge(item, 1, Integer::sum));
        second.forEach(item -> counts.merge(item, -1, Integer::sum));
        return counts.values().stream().allMatch(count -> count == 0);
    }

    /** A copy of the object's collection (rows copied, references kept). */
    public static DynamicObjectCollection cloneCols(DynamicObject obj, String key) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowEntity());
        for (DynamicObject row : rows) {
            DynamicObject rowCopy = new DynamicObject(row.getDataEntityType());
            rowCopy.values().putAll(row.values());
            rowCopy.set("id", null);
            copy.add(rowCopy);
        }
        return copy;
    }

    /** A copy of the collection (rows copied, references kept). */
    public static DynamicObjectCollection cloneCols(DynamicObjectCollection rows) {
        DynamicObject holder = new DynamicObject("holder");
        holder.set("rows", rows);
        return cloneCols(holder, "rows");
    }

    public static int object2Integer(Object value) {
        return (int) Values.toLong(value);
    }

    /** true, 1 or "1"/"true" is true; anything else, null included, is false. */
    public static Boolean object2Boolean(Object value) {
        return Values.toBoolean(value);
    }

    /** The id of the stored object of the entity with that number (0 when none). */
    public static Object getBasedataIdByNumber(String entityName, Object number) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("number", "=", number).toArray());
        return obj == null ? 0L : obj.getPkValue();
    }

    /** The flow bills whose project (not their own header) holds the project's data. */
    public static List<Object> getNotProjectBill() {
        return List.of("src_bidopen", "src_bidassess", "src_compare", "src_decision", "src_aptitudeaudit", "src_aptitudeaudit2");
    }

    /** The id of the project (src_project) with that bill number, 0 when none. */
    public static long getProjectIdByProjectNo(String billNo) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle("src_project", "id", new QFilter("billno", "=", billNo).toArray());
        return project == null ? 0L : Values.toLong(project.getPkValue());
    }

    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter qfilter) {
        return BusinessDataServiceHelper.load(entityName, "id", qfilter.toArray());
    }

    /** A new id for an object that is not saved yet. */
    public static void setPrimaryKey(DynamicObject obj) {
        obj.set("id", Store.newId());
    }

    /** Copies the properties (less the excluded ones and id) from source to target; seq when not negative. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties, Set<String> excludedFields, int seq) {
        for (String property : properties) {
            if (!"id".equals(property) && !excludedFields.contains(property)) {
                target.set(property, source.get(property));
            }
        }
        if (seq >= 0) {
            target.set("seq", seq);
        }
    }

    /** Whether the view is a form of a bill type: there is a view and it names its entity. */
    public static boolean isValidBillType(IFormView view) {
        return view != null && view.getEntityId() != null;
    }

    /** A custom parameter of the view's show parameter. */
    public static Object getCustomParamValue(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /** The parent view (when there is one) shows its data again. */
    public static void refreshParentView(IFormView view) {
        if (view != null && view.getParentView() != null) {
            view.getParentView().updateView();
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * Unaudits the project's node bill (the bill of the entity with the project's id) when the project's flow
     * has that node and the bill is not in saved status; otherwise nothing is done and null comes back.
     */
    public static OperationResult unAuditCurrentNode(long projectId, DynamicObject projectObj, String entityName) {
        boolean hasNode = projectObj.getDynamicObjectCollection("entrymainflow").stream()
                .anyMatch(row -> entityName.equals(row.getString("bizobject")));
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        if (!hasNode || billObj == null || isSaveStatus(billObj)) {
            return null;
        }
        return OperationServiceHelper.executeOperate("unaudit", entityName, new Object[] {projectId}, OperateOption.create());
    }

    /** The smallest count that is more than half of the total (3 of 4, 3 of 5). */
    public static int getMoreThanHalfCount(int total) {
        return total / 2 + 1;
    }

    /** The registration (pds_compreg) of the component whose business object is compKey; null when none. */
    public static DynamicObject getCompRegData(String billEntity, String compKey) {
        return BusinessDataServiceHelper.loadSingle("pds_compreg", "id", new QFilter("bizobject.number", "=", compKey).toArray());
    }

    /** The title a component shows: its registration's name, else its business object's name, else its key. */
    public static String getShowCompTitle(String billEntity, String compKey, DynamicObject compRegObj) {
        if (compRegObj == null) {
            return compKey;
        }
        String name = compRegObj.getString("name");
        return name != null ? name : Objects.toString(compRegObj.getString("bizobject.name"), compKey);
    }

    public static String object2String(Object value, String defaultValue) {
        Object plain = Values.plain(value);
        return plain == null ? defaultValue : plain.toString();
    }

    /** The value is the text, or a list (a collection or comma-separated text) holding it. */
    public static boolean isEqualOrContain(Object value, String text) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(item -> text.equals(String.valueOf(Values.plain(item))));
        }
        return value != null && Arrays.asList(String.valueOf(value).split(",")).contains(text);
    }

    /** Whether the project is managed by package: its managetype is 2. */
    public static boolean isByPackage(Object projectObj) {
        return projectObj instanceof DynamicObject && "2".equals(((DynamicObject) projectObj).getString("managetype"));
    }

    /** The key of a row's supplier, by package "supplier_package" when the project is managed by package. */
    public static String getSup_Pkg_Key(DynamicObject row, Boolean isByPackage) {
        String key = String.valueOf(row.getLong("supplier.id"));
        return Boolean.TRUE.equals(isByPackage) ? key + '_' + row.getLong("package.id") : key;
    }

    /** Adds the bill's own supplier users to the recipients. */
    public static void getSupUser(Set<Long> specialSupUserIds, Set<Long> userIds) {
        userIds.addAll(specialSupUserIds);
    }

    /** A bill is in saved status when its billstatus is A. */
    public static boolean isSaveStatus(DynamicObject billObj) {
        return "A".equals(billObj.getString("billstatus"));
    }

    /** Saves one object, an array or a collection of objects. */
    public static void saveDynamicObjects(Object objs) {
        if (objs instanceof DynamicObject) {
            SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) objs});
        } else if (objs instanceof DynamicObject[]) {
            SaveServiceHelper.save((DynamicObject[]) objs);
        } else if (objs instanceof Collection) {
            SaveServiceHelper.save(((Collection<?>) objs).toArray(new DynamicObject[0]));
        }
    }

    /** New attachment rows, each with its own stored copy of the row's attachment (bd_attachment). */
    public static DynamicObjectCollection cloneAttachment(DynamicObject obj, String key) {
        return cloneAttachment(obj.getDynamicObjectCollection(key));
    }

    public static DynamicObjectCollection cloneAttachment(DynamicObjectCollection rows) {
        DynamicObjectCollection copies = new DynamicObjectCollection(rows.getRowEntity());
        for (DynamicObject row : rows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment == null) {
                continue;
            }
            DynamicObject copy = new DynamicObject(attachment.getDataEntityType());
            attachment.values().forEach(copy::set);
            copy.set("id", 0L);
            SaveServiceHelper.save(new DynamicObject[] {copy});
            copies.addNew().set("fbasedataid", copy);
        }
        return copies;
    }

    /** The address the user works from: the example runs on this machine. */
    public static String getLoginIp() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Whether tender information shows before the bid opening: the flow parameter isshowtenderbeforeopen. */
    public static boolean isShowTenderBeforeBidOpen(Object billObj) {
        return flowParameter((DynamicObject) billObj, "isshowtenderbeforeopen");
    }

    /** Whether the purchase-list items show before the opening: the flow parameter isshowpurlistbeforeopen. */
    public static boolean isShowPurlistItemBeforeOpen(Object billObj) {
        return flowParameter((DynamicObject) billObj, "isshowpurlistbeforeopen");
    }

    private static boolean flowParameter(DynamicObject billObj, String key) {
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                Values.toLong(billObj.get("srctype")), key, Boolean.FALSE, billObj.getPkValue()));
    }

    /** Whether the stored project is closed (F) or terminated (I): its bizstatus (ProjectStatusEnums). */
    public static boolean isCloseOrTerminated(long projectId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        return project != null && ("F".equals(project.getString("bizstatus")) || "I".equals(project.getString("bizstatus")));
    }

    /** Whether suppliers open their own bids: the flow parameter isopenbysupplier of the bill's source flow. */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        return flowParameter(billObj, "isopenbysupplier");
    }

    /**
     * The "other" (combined) ratio field may be edited only when the application parameter isratio_oth
     * is on; otherwise the field is locked. Gives whether it is on.
     */
    public static boolean isEnableOthRatio(IFormView view, String field) {
        boolean enabled = Boolean.TRUE.equals(ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth"));
        if (!enabled) {
            view.setEnable(Boolean.FALSE, field);
        }
        return enabled;
    }

    /** The members (bidder ids, in stored order) of the project holding the role, from src_memberclarify. */
    public static Set<Long> getBiddersByRoleNumber(long projectId, String roleNumber) {
        Set<Long> bidders = new LinkedHashSet<>();
        QFilter filter = new QFilter("project", "=", projectId).and("bizrole.number", "=", roleNumber);
        for (DynamicObject row : BusinessDataServiceHelper.load("src_memberclarify", "bidder", filter.toArray())) {
            bidders.add(row.getLong("bidder.id"));
        }
        return bidders;
    }

    /**
     * The extension plug-ins named by the rows of the bill's entry (field extplugin, a class name) must exist;
     * the first that does not is shown as an error and the check fails.
     */
    public static boolean verifyEntryExtPlugin(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            String plugin = rows.get(i).getString("extplugin");
            if (plugin == null || plugin.trim().isEmpty()) {
                continue;
            }
            try {
                Class.forName(plugin.trim());
            } catch (ClassNotFoundException e) {
                view.showErrorNotification(String.format("第%d行扩展插件%s不存在。", i + 1, plugin));
                return false;
            }
        }
        return true;
    }

    /** Marks the bill with the industry edition it is made in (setting -Disv=..., default none). */
    public static void setIsvId(IFormView view) {
        view.getModel().setValue("isv", System.getProperty("isv", ""));
    }

    /** The field's choices are the fields of the entity (no schema here: those its stored objects hold). */
    public static void setCombListValue(IFormView view, String entityName, String field) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject obj : Store.all(entityName)) {
            fields.addAll(obj.values().keySet());
        }
        List<ComboItem> items = new ArrayList<>();
        fields.forEach(name -> items.add(new ComboItem(new LocaleString(name), name)));
        ((ComboEdit) view.getControl(field)).setComboItems(items);
    }
}
