/*
 * One issued fine: whose it is, the amount, the reason and who issued it. It also keeps the issue
 * time and a mutable last-reminder time that the reminder check moves forward.
 */
package ru.quanovia.fines;

import java.util.UUID;

public class Fine {
    private final String id;
    private final UUID playerId;
    private final String playerName;
    private final int amount;
    private final String reason;
    private final String officer;
    private final long issuedTime;
    /**
     * Volatile so that a time written by the reminder check is seen by later reads on other
     * threads, such as saving. It starts equal to issuedTime, so the first reminder waits one full
     * stage interval after the fine is issued.
     */
    private volatile long lastReminder;

    public Fine(String id, UUID playerId, String playerName, int amount, String reason, String officer, long issuedTime) {
        this.id = id;
        this.playerId = playerId;
        this.playerName = playerName;
        this.amount = amount;
        this.reason = reason;
        this.officer = officer;
        this.issuedTime = issuedTime;
        this.lastReminder = issuedTime;
    }

    public String getId() {
        return id;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getAmount() {
        return amount;
    }

    public String getReason() {
        return reason;
    }

    public String getOfficer() {
        return officer;
    }

    public long getIssuedTime() {
        return issuedTime;
    }

    public long getLastReminder() {
        return lastReminder;
    }

    public void setLastReminder(long lastReminder) {
        this.lastReminder = lastReminder;
    }

    public long getDaysSinceIssued() {
        // Counts whole days, truncated: 36 hours gives 129600000 / 86400000 = 1. An issuedTime in
        // the future gives zero or a negative count.
        return (System.currentTimeMillis() - issuedTime) / (24L * 60L * 60L * 1000L);
    }
}
