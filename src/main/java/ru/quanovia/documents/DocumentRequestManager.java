/*
 * Handles requests from one player to show a document to a nearby player. The sender's call stores
 * a request under a random ID, messages both players, and schedules an expiry. The target gets
 * clickable buttons whose commands carry that ID back into acceptRequest or declineRequest.
 * Accept, decline, the delayed expiry and clearRequestsForPlayer all take the request out of
 * pendingRequests with remove, so only the first of them to run acts on it. On accept, the
 * sender's current data is read from the DocumentManager and printed to the accepter using
 * language-file templates.
 */
package ru.quanovia.documents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.documents.models.DocumentType;
import ru.quanovia.documents.models.Passport;
import ru.quanovia.documents.models.ResidencePermit;
import ru.quanovia.documents.models.ThirdDepartmentId;

public class DocumentRequestManager {
    private final QuanoviaPlugin plugin;
    /**
     * Keyed by request ID rather than by player, so a player can have several requests outstanding
     * at once.
     */
    private final Map<UUID, DocumentRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Turns legacy section-sign colour codes in configured texts into components for the
     * interactive message.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();
    
    /**
     * expiresAt is wall-clock milliseconds. page is a zero-based index, used by residence and
     * third-department display only.
     */
    private record DocumentRequest(
        UUID requestId,
        UUID senderId,
        UUID targetId,
        DocumentType documentType,
        int page,
        long expiresAt
    ) {}

    public DocumentRequestManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The same-world check must come before distance, because Bukkit's Location.distance throws
     * when the two locations are in different worlds. A failed check sends one message and creates
     * no request.
     */
    public void sendDocumentRequest(Player sender, Player target, DocumentType documentType, int page) {
        if (sender.getWorld() == null || target.getWorld() == null || !sender.getWorld().equals(target.getWorld())
                || sender.getLocation().distance(target.getLocation()) > plugin.getConfigManager().getDocumentsRequestMaxDistance()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-distance-too-far"));
            return;
        }

        UUID requestId = UUID.randomUUID();
        // For example, a 60 s timeout gives an expiry 60000 ms after now.
        long expiresAt = System.currentTimeMillis() + plugin.getConfigManager().getDocumentsRequestTimeoutSeconds() * 1000L;
        DocumentRequest request = new DocumentRequest(requestId, sender.getUniqueId(), target.getUniqueId(), documentType, page, expiresAt);
        this.pendingRequests.put(requestId, request);
        
        sender.sendMessage(plugin.getConfigManager().message("doc-request-sent", Map.of(
                "document", localizedDocumentName(documentType),
                "player", target.getName()
        )));
        playSound(sender, "request-sent");
        
        sendInteractiveMessage(target, sender, documentType, requestId);
        playSound(target, "request-received");

        // The same timeout in ticks (60 s gives 1200 ticks). The delayed expireRequest does
        // nothing if the request was already resolved.
        long timeoutTicks = plugin.getConfigManager().getDocumentsRequestTimeoutSeconds() * 20L;
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> expireRequest(requestId), timeoutTicks);
    }

    /**
     * A null from remove means the request was already accepted, declined or cleared, so no expiry
     * message is sent.
     */
    public void expireRequest(UUID requestId) {
        DocumentRequest removed = this.pendingRequests.remove(requestId);
        if (removed == null) return;

        Player sender = Bukkit.getPlayer(removed.senderId());
        Player target = Bukkit.getPlayer(removed.targetId());

        if (sender != null && sender.isOnline()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-request-expired"));
        }
        if (target != null && target.isOnline()) {
            target.sendMessage(plugin.getConfigManager().message("doc-request-expired"));
        }
    }

    public boolean acceptRequest(Player accepter, UUID requestId) {
        // Removing before any checks means a request ID can succeed at most once, even if the
        // button is clicked repeatedly.
        DocumentRequest request = this.pendingRequests.remove(requestId);
        if (request == null || !request.targetId().equals(accepter.getUniqueId())) {
            accepter.sendMessage(plugin.getConfigManager().message("doc-request-invalid"));
            return false;
        }
        
        // Проверяем срок действия
        if (request.expiresAt() < System.currentTimeMillis()) {
            accepter.sendMessage(plugin.getConfigManager().message("doc-request-expired"));
            return false;
        }
        
        Player sender = Bukkit.getPlayer(request.senderId());
        if (sender == null || !sender.isOnline()) {
            accepter.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return false;
        }
        
        playSound(accepter, "accepted");
        playSound(sender, "accepted");
        // Reads the sender's documents now, not when the request was made, so changes made in
        // between are what the viewer sees.
        boolean shown = showDocument(sender, accepter, request.documentType(), request.page());
        if (!shown) {
            // An invalid residence page has already been told to the viewer by showResidence.
            if (request.documentType() != DocumentType.RESIDENCE || !plugin.getDocumentManager().hasResidence(sender.getUniqueId())) {
                accepter.sendMessage(plugin.getConfigManager().message("doc-owner-no-document"));
            }
            return false;
        }
        sender.sendMessage(plugin.getConfigManager().message("doc-request-accepted", Map.of(
                "player", accepter.getName(),
                "document", localizedDocumentName(request.documentType())
        )));
        return true;
    }

    /**
     * The sender is told only if online; the decliner hears the decline sound either way.
     */
    public boolean declineRequest(Player decliner, UUID requestId) {
        DocumentRequest request = this.pendingRequests.remove(requestId);
        if (request == null || !request.targetId().equals(decliner.getUniqueId())) {
            decliner.sendMessage(plugin.getConfigManager().message("doc-request-invalid"));
            return false;
        }
        
        Player sender = Bukkit.getPlayer(request.senderId());
        if (sender != null && sender.isOnline()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-request-declined", Map.of("player", decliner.getName())));
            playSound(sender, "declined");
        }
        playSound(decliner, "declined");
        return true;
    }

    /**
     * Drops every request where the player is sender or target, without messages. Their later
     * expiry tasks find nothing and stay silent.
     */
    public void clearRequestsForPlayer(UUID playerId) {
        this.pendingRequests.entrySet().removeIf(entry -> {
            DocumentRequest request = entry.getValue();
            return request.senderId().equals(playerId) || request.targetId().equals(playerId);
        });
    }

    /**
     * The switch covers each DocumentType; the page is ignored for passports.
     */
    private boolean showDocument(Player owner, Player viewer, DocumentType documentType, int page) {
        return switch (documentType) {
            case PASSPORT -> showPassport(owner, viewer);
            case RESIDENCE -> showResidence(owner, viewer, page);
            case THIRD -> showThirdDepartment(owner, viewer, page);
        };
    }

    /**
     * Returns false when the owner has no passport, leaving the error message to acceptRequest.
     */
    private boolean showPassport(Player owner, Player viewer) {
        Passport passport = plugin.getDocumentManager().getPassport(owner.getUniqueId());
        if (passport == null) {
            return false;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("nickname", passport.getNickname());
        placeholders.put("lastname", passport.getLastname());
        placeholders.put("firstname", passport.getFirstname());
        placeholders.put("age", String.valueOf(passport.getAge()));
        placeholders.put("race", passport.getRace());
        placeholders.put("height", String.valueOf(passport.getHeight()));
        placeholders.put("weight", String.valueOf(passport.getWeight()));

        // The second argument is the title used when the language file has none.
        viewer.sendMessage(plugin.getLanguageManager().text("documents.passport.title", "&6ПАСПОРТ", placeholders));
        for (String line : plugin.getLanguageManager().lines("documents.passport.format", placeholders)) {
            viewer.sendMessage(line);
        }
        return true;
    }

    private boolean showResidence(Player owner, Player viewer, int page) {
        List<ResidencePermit> residences = plugin.getDocumentManager().getResidences(owner.getUniqueId());
        if (residences.isEmpty()) {
            return false;
        }

        // The page is zero-based, while max reports the permit count. For example, with 3 permits,
        // a request for page 3 is rejected and tells the viewer max 3.
        if (page < 0 || page >= residences.size()) {
            viewer.sendMessage(plugin.getConfigManager().message("doc-invalid-page", Map.of("max", String.valueOf(residences.size()))));
            return false;
        }

        ResidencePermit residence = residences.get(page);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("lastname", residence.getLastname());
        placeholders.put("firstname", residence.getFirstname());
        placeholders.put("size", String.valueOf(residence.getSize()));
        placeholders.put("x", String.valueOf(residence.getX()));
        placeholders.put("y", String.valueOf(residence.getY()));
        placeholders.put("z", String.valueOf(residence.getZ()));
        // Shown one-based: internal page 0 is displayed as 1.
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("total", String.valueOf(residences.size()));

        viewer.sendMessage(plugin.getLanguageManager().text("documents.residence.title", "&2ВНЖ", placeholders));
        for (String line : plugin.getLanguageManager().lines("documents.residence.format", placeholders)) {
            viewer.sendMessage(line);
        }
        return true;
    }

    private boolean showThirdDepartment(Player owner, Player viewer, int page) {
        ThirdDepartmentId third = plugin.getDocumentManager().getThirdDepartment(owner.getUniqueId());
        if (third == null) {
            return false;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("lastname", third.getLastname());
        placeholders.put("firstname", third.getFirstname());
        placeholders.put("rank", third.getRank());

        viewer.sendMessage(plugin.getLanguageManager().text("documents.third.title", "&5III ОТДЕЛЕНИЕ", placeholders));

        // Selects a per-page format section. Negative pages are clamped to the first page, and
        // page 2 reads "documents.third.format.page3". Unlike residence, an unknown page falls
        // back to page1 instead of failing.
        List<String> lines = plugin.getLanguageManager().lines("documents.third.format.page" + (Math.max(0, page) + 1), placeholders);
        if (lines.isEmpty()) {
            lines = plugin.getLanguageManager().lines("documents.third.format.page1", placeholders);
        }
        for (String line : lines) {
            viewer.sendMessage(line);
        }
        return true;
    }

    /**
     * Builds one chat message: the offer text, a line break, then accept and decline buttons
     * separated by spaces. Each button runs the matching command with the request ID appended,
     * which is how a click reaches acceptRequest or declineRequest.
     */
    private void sendInteractiveMessage(Player target, Player sender, DocumentType documentType, UUID requestId) {
        String offerText = switch (documentType) {
            case PASSPORT -> plugin.getConfigManager().messageRaw("doc-offer-passport", Map.of("player", sender.getName()));
            case RESIDENCE -> plugin.getConfigManager().messageRaw("doc-offer-residence", Map.of("player", sender.getName()));
            case THIRD -> plugin.getConfigManager().messageRaw("doc-offer-third", Map.of("player", sender.getName()));
        };
        String acceptText = plugin.getConfigManager().messageRaw("doc-button-accept", Map.of());
        String declineText = plugin.getConfigManager().messageRaw("doc-button-decline", Map.of());
        String hoverAccept = plugin.getConfigManager().messageRaw("doc-hover-accept", Map.of());
        String hoverDecline = plugin.getConfigManager().messageRaw("doc-hover-decline", Map.of());
        
        // The colour and bold set on each button apply to its root component; parts of the
        // deserialized text that carry their own colour code keep it.
        Component message = legacySerializer.deserialize(offerText)
            .append(Component.newline())
            .append(legacySerializer.deserialize(acceptText)
                .clickEvent(ClickEvent.runCommand("/doc-accept " + requestId))
                .hoverEvent(HoverEvent.showText(Component.text(hoverAccept)))
                .color(NamedTextColor.GREEN)
                .decoration(TextDecoration.BOLD, true))
            .append(Component.text("      ")) // Пробелы между кнопками
            .append(legacySerializer.deserialize(declineText)
                .clickEvent(ClickEvent.runCommand("/doc-decline " + requestId))
                .hoverEvent(HoverEvent.showText(Component.text(hoverDecline)))
                .color(NamedTextColor.RED)
                .decoration(TextDecoration.BOLD, true));
        
        target.sendMessage(message);
    }

    /**
     * Raw strings, used as the document placeholder in sent and accepted messages.
     */
    private String localizedDocumentName(DocumentType type) {
        return switch (type) {
            case PASSPORT -> plugin.getConfigManager().messageRaw("doc-name-passport", Map.of());
            case RESIDENCE -> plugin.getConfigManager().messageRaw("doc-name-residence", Map.of());
            case THIRD -> plugin.getConfigManager().messageRaw("doc-name-third", Map.of());
        };
    }

    /**
     * Plays only to that player, at their location, at volume and pitch 1. Disabled sounds and
     * blank or missing keys are skipped silently.
     */
    private void playSound(Player player, String soundKey) {
        if (!plugin.getConfigManager().isDocumentsSoundEnabled()) {
            return;
        }
        
        String soundName = plugin.getConfigManager().getDocumentSound(soundKey);
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        
        try {
            // The configured name is upper-cased to match a Sound constant, so
            // "entity_player_levelup" becomes ENTITY_PLAYER_LEVELUP. Unknown names are logged
            // instead of thrown.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1f, 1f);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid document sound in config: " + soundName);
        }
    }
}
