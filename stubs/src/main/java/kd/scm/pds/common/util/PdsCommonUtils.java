// Stand-in for the sibling library: common conversions and project settings.
package kd.scm.pds.common.util;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Values;

public class PdsCommonUtils {

    public static long object2Long(Object value) {
        return Values.toLong(value);
    }

    @SafeVarargs
    public static <T> Set<T> buildSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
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

    /** The smallest count that is more than half of the total (3 of 4, 3 of 5). */
    public static int getMoreThanHalfCount(int total) {
        return total / 2 + 1;
    }

    public static String object2String(Object value, String defaultValue) {
        Object plain = Values.plain(value);
        return plain == null ? defaultValue : plain.toString();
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

    /** Whether suppliers open their own bids: the flow parameter isopenbysupplier of the bill's source flow. */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        long flowId = Values.toLong(billObj.get("srctype"));
        return ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isopenbysupplier", Boolean.FALSE, billObj.getPkValue()));
    }
}
