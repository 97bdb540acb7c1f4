/*
 * SrcAllScoredSendMsg is raised through EventHost on src_project bills seeded from event.json, and
 * the test checks the recipients under "calculateUserIds" and the link under "buildBillUrl". users
 * raises the event for one bill and turns that bill's recipient list into a set, so order and
 * duplicates do not matter. If the map had no entry for the bill, get would return null and the
 * HashSet constructor would throw NullPointerException.
 */
package kd.scm.src.common.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EventHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

class EventJobsTest {

    /**
     * Each test reseeds, so events raised earlier never leave changed data behind.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/event.json"));
    }

    private static Set<Long> users(String operation, String billId) {
        Map<String, Object> message = EventHost.raise(new SrcAllScoredSendMsg(), "src_project", operation, List.of(billId));
        // The cast is unchecked; a value that is not a List of Long fails only when an element is
        // read.
        return new HashSet<>(((Map<?, List<Long>>) message.get("calculateUserIds")).get(billId));
    }

    @Test
    void allScoredNotifiesTheOperationsRolesAndTheCreatorWithALinkToTheCurrentNode() {
        Map<String, Object> message = EventHost.raise(new SrcAllScoredSendMsg(), "src_project", "tecallscored", List.of("1"));
        // SYS012 member 21 and SYS001 member 23, not the SYS013 member 22; creator 11
        assertEquals(Set.of(21L, 23L, 11L), new HashSet<>(((Map<?, List<Long>>) message.get("calculateUserIds")).get("1")));
        // The link opens src_bidassess for the project's own id, 1.
        assertEquals(Map.of("1", "http://localhost:8080/ierp?formId=src_bidassess&pkId=1"), message.get("buildBillUrl"));
    }

    @Test
    void recipientsFollowTheOperationAndNeedMemberRows() {
        assertEquals(Set.of(22L, 23L, 11L), users("bizallscored", "1"));
        // an operation without a role list: the creator only
        assertEquals(Set.of(11L), users("apt3allscored", "1"));
        // project 2 has no member rows: not even its creator
        assertEquals(Set.of(), users("tecallscored", "2"));
    }
}
