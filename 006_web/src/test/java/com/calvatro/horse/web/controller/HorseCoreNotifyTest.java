/*
 * Checks that workflow notifications are forwarded to horse-core at the env's configured address.
 * Each test counts the requests CORE has recorded on the target path before posting, then expects
 * exactly one new entry carrying the forwarded parameters. The service answers "0" when it
 * forwarded and "1" when the env has no horse-core address, in which case nothing is recorded.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * /spark/workflowStatus.do and /crm/crmWorkflowSuccess.do pass the workflow's dates and state on
 * to horse-core (the stand-in) at the env's horse_core_url.
 */
public class HorseCoreNotifyTest {

    @Test
    public void workflowStatusIsSentToHorseCore() {
        // Counting first lets the assertions hold even with entries left on the shared recorder by
        // other tests.
        int before = CORE.received("/horse-core/agent/workflowStatus.do").size();
        assertEquals("0", post("/spark/workflowStatus.do", "startDt", "2024-01-01", "endDt", "2024-01-02",
                "workflowStatus", "SUCCEEDED", "env", ENV));

        List<Map<String, String>> received = CORE.received("/horse-core/agent/workflowStatus.do");
        assertEquals(before + 1, received.size());
        // Only the dates and the status are forwarded; env is used to find the address and is not
        // passed on.
        assertEquals(Map.of("startDt", "2024-01-01", "endDt", "2024-01-02", "workflowStatus", "SUCCEEDED"), received.get(before));
    }

    @Test
    public void crmWorkflowSuccessAsksHorseCoreToUpdateTheAnalysis() {
        int before = CORE.received("/horse-core/CRMNode/updateCrmAnalysisMongoData.do").size();
        assertEquals("0", post("/crm/crmWorkflowSuccess.do", "startDt", "2024-01-01", "endDt", "2024-01-02", "env", ENV));

        List<Map<String, String>> received = CORE.received("/horse-core/CRMNode/updateCrmAnalysisMongoData.do");
        assertEquals(before + 1, received.size());
        assertEquals(Map.of("startDt", "2024-01-01", "endDt", "2024-01-02"), received.get(before));
    }

    @Test
    public void anEnvWithoutHorseCoreAnswersOneAndSendsNothing() {
        int before = CORE.received("/horse-core/agent/workflowStatus.do").size();
        assertEquals("1", post("/spark/workflowStatus.do", "startDt", "2024-01-01", "endDt", "2024-01-02",
                "workflowStatus", "FAILED", "env", "no_such_env"));
        assertEquals("1", post("/crm/crmWorkflowSuccess.do", "startDt", "2024-01-01", "endDt", "2024-01-02", "env", "no_such_env"));
        // The unchanged count shows the FAILED status for the unknown env was never sent.
        assertEquals(before, CORE.received("/horse-core/agent/workflowStatus.do").size());
    }
}
