package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PoliceCallTest extends ServerTestBase {

    @Test
    void callReachesStaffOnlyAndStartsCooldown() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = officer("Bob");
        StandInPlayer carl = server.join("Carl");
        // Carl is no operator; the receive node alone lets him hear calls, while Dave holds
        // neither and hears nothing.
        carl.setPermission("lawrp.calls.receive", true);
        StandInPlayer dave = server.join("Dave");

        // The doubled and trailing spaces typed here are gone from the staff line below, which has
        // the words joined by single spaces.
        assertEquals(List.of("[LawRP] Your call has been sent to Полиция."), type(alice, "/callpolice  robbery   at bank"));
        String staff = "[LawRP] [Полиция] Alice: robbery at bank (world 0 64 0)";
        assertEquals(List.of(staff), bob.getReceived());
        assertEquals(List.of(staff), carl.getReceived());
        assertTrue(dave.getReceived().isEmpty());
        assertEquals(List.of("[LawRP] Wait 120 s before calling again."), type(alice, "/callpolice again please"));
        // The refused second call reaches no staff, so Bob still holds only the first message.
        assertEquals(1, bob.getReceived().size());
    }

    @Test
    void refusals() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = officer("Bob");
        assertTrue(type(alice, "/callpolice").get(0).contains("Usage: /callpolice <reason>"));
        // "a b" is refused while "ab c" passes in the next test, and 161 characters are refused
        // while 160 pass, so the limits sit at those edges.
        assertTrue(type(alice, "/callpolice a b").get(0).contains("too short"));
        assertTrue(type(alice, "/callpolice " + "x".repeat(161)).get(0).contains("too long"));
        alice.setPermission("lawrp.police.call", false);
        assertTrue(type(alice, "/callpolice help me now").get(0).contains("don't have permission"));
        assertTrue(bob.getReceived().isEmpty());
        // Null clears the explicit denial; the call then succeeds, so the player holds the node
        // without an override.
        alice.setPermission("lawrp.police.call", null);
        assertTrue(type(alice, "/callpolice help me now").get(0).contains("has been sent"), "refusals start no cooldown");
    }

    @Test
    void cooldownZeroOrElapsedAllowsAnotherCall() throws Exception {
        StandInPlayer alice = server.join("Alice");
        // A cooldown of 0 lets two calls in a row through.
        configure("calls", "calls.cooldown-seconds", 0);
        assertTrue(type(alice, "/callpolice ab c").get(0).contains("has been sent"));
        assertTrue(type(alice, "/callpolice " + "x".repeat(160)).get(0).contains("has been sent"));

        configure("calls", "calls.cooldown-seconds", 1);
        type(alice, "/callpolice first call");
        assertTrue(type(alice, "/callpolice second call").get(0).contains("Wait 1 s"));
        // 1100 ms passes the one-second cooldown with a margin for timer jitter.
        Thread.sleep(1100);
        assertTrue(type(alice, "/callpolice third call").get(0).contains("has been sent"));
    }
}
