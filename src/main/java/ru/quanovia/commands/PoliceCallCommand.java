/*
 * Lets a player raise a call to the police service. It checks the sender type, the permission, the
 * enabled flag and the reason length, then enforces a per-player cooldown. It broadcasts a staff
 * message with the caller's block position to players holding the configured notify permission,
 * forwards the same data to the Discord webhook service, and confirms to the caller. The cooldown
 * map is the only state and lasts as long as this executor instance.
 */
package ru.quanovia.commands;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class PoliceCallCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;
    /**
     * Maps a player's UUID to the epoch millisecond from which their next call is accepted; each
     * accepted call overwrites the entry, and nothing here removes entries.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PoliceCallCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player caller)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }

        if (!caller.hasPermission("lawrp.police.call")) {
            caller.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }

        if (!plugin.getConfigManager().isPoliceCallEnabled()) {
            caller.sendMessage(plugin.getConfigManager().message(
                "police-call-disabled",
                Map.of("service", plugin.getConfigManager().getCallDisplayName())
            ));
            return true;
        }

        if (args.length == 0) {
            caller.sendMessage(plugin.getConfigManager().message("usage-callpolice"));
            return true;
        }

        // Joining all arguments with single spaces rebuilds the free-text reason, so the length
        // limits also count the spaces between words.
        String reason = String.join(" ", args).trim();
        if (reason.length() < plugin.getConfigManager().getPoliceCallMinMessageLength()) {
            caller.sendMessage(plugin.getConfigManager().message("police-call-too-short"));
            return true;
        }

        if (reason.length() > plugin.getConfigManager().getPoliceCallMaxMessageLength()) {
            caller.sendMessage(plugin.getConfigManager().message("police-call-too-long"));
            return true;
        }

        long now = System.currentTimeMillis();
        int cooldownSeconds = plugin.getConfigManager().getPoliceCallCooldownSeconds();
        // The 1000L literal makes the multiplication long, so a large seconds value cannot
        // overflow int.
        long cooldownMs = cooldownSeconds * 1000L;
        Long expiresAt = cooldowns.get(caller.getUniqueId());
        // A zero cooldown stores expiresAt equal to now, which fails the strict greater-than test,
        // so no wait applies.
        if (expiresAt != null && expiresAt > now) {
            // Remaining time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2.
            long remaining = Math.max(1L, (expiresAt - now + 999L) / 1000L);
            caller.sendMessage(plugin.getConfigManager().message(
                "police-call-cooldown",
                Map.of("seconds", String.valueOf(remaining))
            ));
            return true;
        }

        // The cooldown is recorded before any notification goes out, so an exception later in this
        // method still counts as a used call.
        cooldowns.put(caller.getUniqueId(), now + cooldownMs);

        Location location = caller.getLocation();
        String staffMessage = plugin.getConfigManager().message(
            "police-call-staff",
            Map.of(
                "service", plugin.getConfigManager().getCallDisplayName(),
                "player", caller.getName(),
                "reason", reason,
                "world", location.getWorld().getName(),
                "x", String.valueOf(location.getBlockX()),
                "y", String.valueOf(location.getBlockY()),
                "z", String.valueOf(location.getBlockZ())
            )
        );

        String permission = plugin.getConfigManager().getPoliceNotifyPermission();
        // The caller sees the staff message only if they also hold the notify permission.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(permission)) {
                online.sendMessage(staffMessage);
            }
        }

        // The webhook gets the same trimmed reason and block coordinates as the staff message.
        plugin.getDiscordWebhookService().sendServiceCall(
            caller.getName(),
            reason,
            location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ()
        );

        caller.sendMessage(plugin.getConfigManager().message(
            "police-call-sent",
            Map.of("service", plugin.getConfigManager().getCallDisplayName())
        ));
        return true;
    }
}
