/*
 * Each business-event plug-in is raised through EventHost on bills from common.json, and the
 * message map it builds is checked under two keys. "calculateUserIds" maps bill ids to recipient
 * lists, which users turns into sets. "buildBillUrl" maps bill ids to links that all begin with
 * URL. A bill can be missing from either map or have an empty set, and the tests tell these cases
 * apart.
 */
package kd.scm.src.common.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.stub.EventHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** The business-event messages on common.json: recipients and links, as the event host asks for them. */
class MessageJobsTest {

    /**
     * Each expected link is this prefix followed by its query parameters.
     */
    private static final String URL = "http://localhost:8080/ierp?";

    /**
     * Runs before every test, so each test reads the same seeded bills.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static Map<String, Object> raise(IEventServicePlugin plugin, String entity, String op, String... ids) {
        // The ids are passed in the order given; several tests rely on which bill comes first.
        return EventHost.raise(plugin, entity, op, Arrays.asList(ids));
    }

    /** bill id -> recipients as sets (order of the ids does not matter). */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<Long>> users(Map<String, Object> message) {
        // A fresh map per call, so results of two raises can be compared side by side.
        Map<String, Set<Long>> users = new HashMap<>();
        ((Map<String, List<Long>>) message.get("calculateUserIds")).forEach((k, v) -> users.put(k, new HashSet<>(v)));
        return users;
    }

    @Test
    void decisionAndInviteUrgesGoToTheSys001MembersAndTheCreatorOfTheFirstBill() {
        Map<String, Object> decision = raise(new SrcIsDecisionUrgeSendMeg(), "src_decision", "urge", "1", "2");
        // Only bill "1" gets recipients (22, 23 and creator 11), while both bills get a link.
        assertEquals(Map.of("1", Set.of(22L, 23L, 11L)), users(decision));
        assertEquals(Map.of("1", URL + "formId=src_decision&pkId=1", "2", URL + "formId=src_decision&pkId=2"), decision.get("buildBillUrl"));
        Map<String, Object> invite = raise(new SrcIsNeedInivteUrgeSendMeg(), "src_project", "urge", "2");
        // project 2 has no members: nobody, not even its creator
        assertEquals(Map.of("2", Set.of()), users(invite));
        assertEquals(Map.of("2", URL + "formId=src_project&pkId=2"), invite.get("buildBillUrl"));
    }

    @Test
    void encryptMessageLinksTheMemberListOfTheFirstBillsProject() {
        Map<String, Object> message = raise(new SrcEncryptSendMsg(), "src_memberclarify", "encrypt", "501", "502");
        String link = URL + "formId=bos_list&type=list&billFormId=src_memberclarify&pkId=1";
        // Both encrypted bills get the identical link, a member list with pkId=1.
        assertEquals(Map.of("501", link, "502", link), message.get("buildBillUrl"));
    }

    @Test
    void evaluateTaskMessageGoesToEveryScorerOfTheConfig() {
        Map<String, Object> message = raise(new SrcEvaluateTaskMsgToScorer(), "src_project", "create", "1");
        // Scorers 41 and 42 of the configuration receive the task, and the link opens the task
        // list with pkId=61.
        assertEquals(Map.of("1", Set.of(41L, 42L)), users(message));
        assertEquals(Map.of("1", URL + "formId=bos_list&type=list&billFormId=src_myevaluatetask&pkId=61"), message.get("buildBillUrl"));
    }

    @Test
    void scoreAnalyseMessageIsOnePerProjectUnderItsFirstSheet() {
        Map<String, Object> message = raise(new SrcScoreAnalyseSendMeg(), "src_scoresheet", "send", "11", "12", "13");
        // Sheet 12 has an empty recipient set and no link, while 11 and 13 each link to a
        // score-assist bill (1 and 2) with basetype=4.
        assertEquals(Map.of("11", Set.of(41L, 42L), "12", Set.of(), "13", Set.of(42L)), users(message));
        Map<?, ?> links = (Map<?, ?>) message.get("buildBillUrl");
        assertEquals(URL + "formId=src_scoreassist&pkId=1&basetype=4", links.get("11"));
        assertNull(links.get("12"));
        assertEquals(URL + "formId=src_scoreassist&pkId=2&basetype=4", links.get("13"));
    }

    @Test
    void scoreTaskMessagesPickTheScorersOfTheRowsStillToScore() {
        // business scorers: basetype-2 rows not in status A
        assertEquals(Map.of("81", Set.of(42L)), users(raise(new SrcScoreTaskMsgToBizScorer(), "src_bidopen_config", "send", "81")));
        // a config without business scoring is left out, the others keep their scorers
        assertEquals(Map.of("81", Set.of(42L)), users(raise(new SrcScoreTaskMsgToBizScorer(), "src_bidopen_config", "send", "81", "82")));
        // Technical scorer 41 is picked for both configurations.
        assertEquals(Map.of("81", Set.of(41L), "82", Set.of(41L)), users(raise(new SrcScoreTaskMsgToTecScorer(), "src_bidopen_config", "send", "81", "82")));
        // bid-open config drops basetype 2 when business scoring is off
        assertEquals(Map.of("81", Set.of(41L, 42L), "82", Set.of(41L)), users(raise(new SrcScoreTaskSendMsg(), "src_bidopen_config", "send", "81", "82")));
        Map<String, Object> aptitude = raise(new SrcScoreTaskSendMsg(), "src_aptitudeconfig", "aptitudeauditsendmsg", "85");
        // The aptitude config, raised by a different operation, reaches scorer 41 only, and its
        // link adds basetype=4 before the id.
        assertEquals(Map.of("85", Set.of(41L)), users(aptitude));
        assertEquals(Map.of("85", URL + "formId=bos_list&type=list&billFormId=src_memberclarify&basetype=4&pkId=85"), aptitude.get("buildBillUrl"));
    }

    @Test
    void scoreTaskUrgeLinksTheProjectOfTheEventSource() {
        Map<String, Object> message = raise(new SrcScoreTaskSendUrgeMsg(), "tnd_tenderbill", "aptitudeaudit2sendmsg", "8", "9");
        String link = URL + "formId=bos_list&type=list&billFormId=src_memberclarify&basetype=7&pkId=1";
        // Both tender bills share one link to the member list with basetype=7 and pkId=1.
        assertEquals(Map.of("8", link, "9", link), message.get("buildBillUrl"));
        // an event without source data: no links
        assertNull(raise(new SrcScoreTaskSendUrgeMsg(), "tnd_tenderbill", "urge", "99").get("buildBillUrl"));
    }

    @Test
    void supplierMessagesGoToThePartnersAdminsAndTheBillsSupplierUsers() {
        Map<String, Object> tender = raise(new SrcTenderUrgeMsgToSup(), "tnd_tenderbill", "urge", "8", "9");
        // bill 9: a supplier without a partner and no supplier users
        assertEquals(Map.of("8", Set.of(31L, 32L), "9", Set.of()), users(tender));
        assertEquals(URL + "formId=tnd_tenderbill&pkId=8", ((Map<?, ?>) tender.get("buildBillUrl")).get("8"));
        Map<String, Object> encrypt = raise(new SrcSupEncryptSendMsg(), "tnd_supencrypt", "encrypt", "5");
        assertEquals(Map.of("5", Set.of(31L, 32L)), users(encrypt));
        // The encrypt link opens the detail list and carries no pkId.
        assertEquals(Map.of("5", URL + "formId=bos_list&type=list&billFormId=tnd_supencryptdetail"), encrypt.get("buildBillUrl"));
    }

    @Test
    void nodeUserUrgeGoesToTheFirstUserOfTheCurrentNode() {
        Map<String, Object> message = raise(new srcNodeUserUrgeSendMsg(), "src_project", "urge", "1");
        // Only user 43 is picked, and the link opens src_bidassess for project 1.
        assertEquals(Map.of("1", Set.of(43L)), users(message));
        assertEquals(Map.of("1", URL + "formId=src_bidassess&pkId=1"), message.get("buildBillUrl"));
        // project 2's node has no users
        assertEquals(Map.of("2", Set.of()), users(raise(new srcNodeUserUrgeSendMsg(), "src_project", "urge", "2")));
    }
}
