// Stand-in for the platform's business-event service: raises an entity event for bills and asks the
// event plug-in for the recipients and the links of the message. The event's source is the bills' data
// as a JSON array (none when no bill is stored).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;

public final class EventHost {

    private EventHost() {
    }

    /** Returns {"calculateUserIds": bill id -> users, "buildBillUrl": bill id -> link}. */
    public static Map<String, Object> raise(IEventServicePlugin plugin, String entity, String operation, List<String> billIds) {
        EntityEvent evt = new EntityEvent(entity, operation, billIds);
        List<Object> source = new ArrayList<>();
        for (String billId : billIds) {
            Object bill = Store.find(entity, Long.valueOf(billId));
            if (bill != null) {
                source.add(bill);
            }
        }
        evt.setSource(source.isEmpty() ? null : Json.write(source));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("calculateUserIds", plugin.calculateUserIds(evt));
        message.put("buildBillUrl", plugin.buildBillUrl(evt));
        return message;
    }
}
