// Stand-in for the platform: a business-event plug-in that gives each bill of an event its link and its recipients.
package kd.bos.bec.api;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    /** Bill id -> link shown in the message. */
    Map<String, String> buildBillUrl(KDBizEvent evt);

    /** Bill id -> user ids to notify; null when the plug-in leaves the recipients to the event's setting. */
    default Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return null;
    }
}
