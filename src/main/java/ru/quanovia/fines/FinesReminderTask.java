/*
 * Periodically reminds online players of their fines and reminds more often as a fine ages.
 * Stages, loaded from config or a four-stage default, map a range of days since issue to a minimum
 * gap in minutes and a delivery mode. A global-region timer runs checkFines, which picks each
 * fine's stage and skips the fine if its last reminder is too recent. Otherwise it stamps the new
 * reminder time and hands sending to the player's own scheduler. start cancels any running timer
 * and schedules nothing when fines or reminders are disabled.
 */
package ru.quanovia.fines;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class FinesReminderTask {
    private final QuanoviaPlugin plugin;
    private final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();
    /**
     * Sorted by daysStart after each load, so among overlapping ranges the one that starts
     * earliest matches first.
     */
    private final List<ReminderStage> stages = new ArrayList<>();

    private ScheduledTask checkTask;
    private long checkIntervalTicks = 20L * 60L;

    public FinesReminderTask(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        loadSettings();
    }

    public void start() {
        stop();
        // Because stop has already run, disabling either setting and reloading leaves no timer
        // running.
        if (!plugin.getConfigManager().isFinesEnabled() || !plugin.getConfigManager().isFineRemindersEnabled()) {
            return;
        }

        this.checkTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                task -> checkFines(),
                checkIntervalTicks,
                checkIntervalTicks
        );
    }

    public void stop() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    public void reloadSettings() {
        loadSettings();
        start();
    }

    private void loadSettings() {
        stages.clear();

        // Converts seconds to ticks with a floor of 20 ticks, so a configured value of 0 or less
        // still checks every second.
        this.checkIntervalTicks = Math.max(20L, plugin.getConfigManager().getFineReminderCheckIntervalSeconds() * 20L);
        var section = plugin.getConfigManager().getFineReminderStagesSection();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                var stageSection = section.getConfigurationSection(key);
                if (stageSection == null) {
                    continue;
                }

                long daysStart = stageSection.getLong("days-start", 0L);
                // A stage without days-end has no upper limit.
                long daysEnd = stageSection.getLong("days-end", Long.MAX_VALUE);
                // The interval is at least one minute; a value of 0 or less becomes 1.
                int intervalMinutes = (int) Math.max(1L, stageSection.getLong("interval-minutes", 60L));
                String mode = stageSection.getString("mode", "chat");
                stages.add(new ReminderStage(daysStart, daysEnd, intervalMinutes, mode == null ? "chat" : mode));
            }
        }

        // Default escalation when no stages are configured
        if (stages.isEmpty()) {
            stages.add(new ReminderStage(0, 2, 60, "chat"));
            stages.add(new ReminderStage(2, 4, 30, "chat"));
            stages.add(new ReminderStage(4, 6, 10, "chat"));
            // The last default stage has no end, so a fine six or more days old gets a title every
            // five minutes.
            stages.add(new ReminderStage(6, Long.MAX_VALUE, 5, "title"));
        }

        stages.sort(Comparator.comparingLong(a -> a.daysStart));
    }

    private void checkFines() {
        for (Fine fine : plugin.getFineManager().getAllFines()) {
            Player target = Bukkit.getPlayer(fine.getPlayerId());
            if (target == null || !target.isOnline()) {
                continue;
            }

            ReminderStage stage = resolveStage(fine.getDaysSinceIssued());
            if (stage == null) {
                continue;
            }

            // Counts whole minutes since the last reminder. Under the first default stage (60
            // minutes), a fine issued 45 minutes ago is skipped until 60 minutes have passed.
            long minutesSinceLast = (System.currentTimeMillis() - fine.getLastReminder()) / (60L * 1000L);
            if (minutesSinceLast < stage.intervalMinutes) {
                continue;
            }

            // The time is stamped before the send runs so the next check does not queue a
            // duplicate. The retired callback is empty, so a player who leaves before the task
            // runs gets nothing but is still stamped.
            fine.setLastReminder(System.currentTimeMillis());
            target.getScheduler().run(plugin, task -> sendReminder(target, fine, stage), () -> {
            });
        }
    }

    // Returns the matching stage, or the one with the latest start if none matches
    private ReminderStage resolveStage(long days) {
        ReminderStage fallback = null;
        for (ReminderStage stage : stages) {
            // Tracks the highest daysStart seen. Days that fall in a gap, or below every range,
            // get the latest-starting stage; with the defaults, a negative day count gets the
            // open-ended six-day stage.
            if (fallback == null || stage.daysStart > fallback.daysStart) {
                fallback = stage;
            }

            // Ranges include the start and exclude the end: day 2 matches the 2-to-4 stage, not
            // the 0-to-2 one.
            if (days >= stage.daysStart && days < stage.daysEnd) {
                return stage;
            }
        }
        return fallback;
    }

    private void sendReminder(Player target, Fine fine, ReminderStage stage) {
        // The mode is compared ignoring case; any value other than title sends the three chat
        // lines instead.
        if ("title".equalsIgnoreCase(stage.mode)) {
            String titleText = plugin.getConfigManager().messageRaw("fine-reminder-title-main", Map.of());
            String subtitleText = plugin.getConfigManager().messageRaw("fine-reminder-title-sub", Map.of(
                    "amount", String.valueOf(fine.getAmount()),
                    "days", String.valueOf(fine.getDaysSinceIssued())
            ));
            target.showTitle(Title.title(
                    serializer.deserialize(titleText),
                    serializer.deserialize(subtitleText)
            ));
            return;
        }

        target.sendMessage(plugin.getConfigManager().message("fine-reminder-chat"));
        target.sendMessage(plugin.getConfigManager().message("fine-reminder-amount", Map.of(
                "amount", String.valueOf(fine.getAmount())
        )));
        target.sendMessage(plugin.getConfigManager().message("fine-reminder-days", Map.of(
                "days", String.valueOf(fine.getDaysSinceIssued())
        )));
    }

    /**
     * One escalation step: a half-open day range, the minimum minutes between reminders and the
     * delivery mode.
     */
    private static final class ReminderStage {
        private final long daysStart;
        private final long daysEnd;
        private final int intervalMinutes;
        private final String mode;

        private ReminderStage(long daysStart, long daysEnd, int intervalMinutes, String mode) {
            this.daysStart = daysStart;
            this.daysEnd = daysEnd;
            this.intervalMinutes = intervalMinutes;
            this.mode = mode;
        }
    }
}
