/*
 * Posts Discord webhook messages for service calls, police actions, fines and document
 * registrations, using settings from the plugin's webhook configuration. The constructor calls
 * reloadSettings to fill the volatile fields and one ChannelSettings per channel. Each public send
 * method checks its channel with isReady, builds a list of EmbedField rows and hands them to send.
 * send builds the JSON payload on the calling thread, as either one embed or plain content, then
 * posts it on the server's async scheduler. Non-2xx responses and exceptions are only logged;
 * nothing is retried.
 */
package ru.quanovia.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.fines.Fine;

public class DiscordWebhookService {

    /**
     * One name/value row of a message; either text may be null, and send substitutes "" or "-"
     * when it writes the row.
     */
    private static final class EmbedField {
        private final String name;
        private final String value;
        private final boolean inline;

        private EmbedField(String name, String value, boolean inline) {
            this.name = name;
            this.value = value;
            this.inline = inline;
        }
    }

    private final QuanoviaPlugin plugin;
    /**
     * Shared by every send and built once with a 10-second connect timeout; each request adds its
     * own 10-second overall timeout.
     */
    private final HttpClient httpClient;

    /**
     * reloadSettings writes these fields and send reads them, possibly on other threads. Each
     * field is replaced on its own, so a send that overlaps a reload can see a mix of old and new
     * values.
     */
    private volatile boolean enabled;
    private volatile String username;
    private volatile String avatarUrl;

    private volatile boolean embedsEnabled;
    private volatile boolean timestampEnabled;
    private volatile String footer;

    private volatile int colorCall;
    private volatile int colorAction;
    private volatile int colorFineIssued;
    private volatile int colorFineRemoved;
    private volatile int colorDocumentCreated;

    private volatile String callTitleTemplate;
    private volatile String actionTitleTemplate;
    private volatile String fineIssuedTitle;
    private volatile String fineRemovedTitle;
    private volatile String documentCreatedTitle;

    /**
     * A channel whose uri is null counts as unconfigured, and isReady turns every message for it
     * into a no-op.
     */
    private volatile ChannelSettings callsChannel;
    private volatile ChannelSettings actionsChannel;
    private volatile ChannelSettings finesChannel;
    private volatile ChannelSettings documentsChannel;

    public DiscordWebhookService(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        reloadSettings();
    }

    /**
     * Can be called again at runtime; messages already handed to the scheduler keep the channel
     * and payload they captured.
     */
    public void reloadSettings() {
        FileConfiguration cfg = plugin.getConfigManager().webhookConfig();

        this.enabled = cfg.getBoolean("webhook.enabled", false);
        this.username = cfg.getString("webhook.username", "LawRP Bot");
        this.avatarUrl = cfg.getString("webhook.avatar-url", "");

        this.embedsEnabled = cfg.getBoolean("webhook.embeds.enabled", true);
        this.timestampEnabled = cfg.getBoolean("webhook.embeds.timestamp", true);
        this.footer = cfg.getString("webhook.embeds.footer", "LawRPPlugin");

        this.colorCall = cfg.getInt("webhook.embeds.colors.call", 0x3498db);
        this.colorAction = cfg.getInt("webhook.embeds.colors.action", 0x9b59b6);
        this.colorFineIssued = cfg.getInt("webhook.embeds.colors.fine-issued", 0xe74c3c);
        this.colorFineRemoved = cfg.getInt("webhook.embeds.colors.fine-removed", 0x2ecc71);
        this.colorDocumentCreated = cfg.getInt("webhook.embeds.colors.document-created", 0xf1c40f);

        this.callTitleTemplate = cfg.getString("webhook.calls.title", "Вызов: {service_name}");
        this.actionTitleTemplate = cfg.getString("webhook.actions.title", "Действие: {action}");
        this.fineIssuedTitle = cfg.getString("webhook.fines.issued-title", "Штраф выписан");
        this.fineRemovedTitle = cfg.getString("webhook.fines.removed-title", "Штраф снят");
        this.documentCreatedTitle = cfg.getString("webhook.documents.created-title", "Документ зарегистрирован");

        // The top-level URL is a fallback for calls, fines and documents. With only webhook.url
        // set, all three post there, and actions then share the calls channel object through the
        // rule below.
        String legacyUrl = cfg.getString("webhook.url", "");

        this.callsChannel = parseChannel(cfg, "webhook.channels.calls", legacyUrl);
        // Actions reuse the calls channel when no own URL is configured
        ChannelSettings parsedActions = parseChannel(cfg, "webhook.channels.actions", "");
        this.actionsChannel = parsedActions.uri == null ? this.callsChannel : parsedActions;
        this.finesChannel = parseChannel(cfg, "webhook.channels.fines", legacyUrl);
        this.documentsChannel = parseChannel(cfg, "webhook.channels.documents", legacyUrl);
    }

    public void sendServiceCall(String callerName, String reason, String world, int x, int y, int z) {
        if (!isReady(callsChannel)) return;

        String serviceName = plugin.getConfigManager().getCallDisplayName();
        String title = safe(callTitleTemplate).replace("{service_name}", serviceName);
        List<EmbedField> fields = new ArrayList<>();
        fields.add(new EmbedField("Игрок", callerName, true));
        fields.add(new EmbedField("Причина", reason, false));
        fields.add(new EmbedField("Мир", world, true));
        fields.add(new EmbedField("Координаты", x + " " + y + " " + z, true));

        send(callsChannel, title, "Новый вызов по службе **" + serviceName + "**", colorCall, fields, true);
    }

    public void sendPoliceAction(String actionType, String actorName, String targetName, String details) {
        if (!isReady(actionsChannel)) return;

        String title = safe(actionTitleTemplate).replace("{action}", actionType);
        // List.of rejects null elements but the EmbedField values may themselves be null; send
        // maps null names to "" and blank embed values to "-".
        List<EmbedField> fields = List.of(
                new EmbedField("Сотрудник", actorName, true),
                new EmbedField("Игрок", targetName, true),
                new EmbedField("Детали", details, false)
        );
        send(actionsChannel, title, "RP-событие: **" + actionType + "**", colorAction, fields, false);
    }

    /**
     * The amount goes through String.valueOf, so it always has visible text and is never swapped
     * for "-".
     */
    public void sendFineIssued(Fine fine) {
        if (!isReady(finesChannel)) return;
        List<EmbedField> fields = List.of(
                new EmbedField("ID", fine.getId(), true),
                new EmbedField("Игрок", fine.getPlayerName(), true),
                new EmbedField("Сумма", String.valueOf(fine.getAmount()), true),
                new EmbedField("Причина", fine.getReason(), false),
                new EmbedField("Сотрудник", fine.getOfficer(), true)
        );
        send(finesChannel, safe(fineIssuedTitle), "Игроку выписан новый штраф.", colorFineIssued, fields, false);
    }

    public void sendFineRemoved(Fine fine, String removedBy) {
        if (!isReady(finesChannel)) return;
        List<EmbedField> fields = List.of(
                new EmbedField("ID", fine.getId(), true),
                new EmbedField("Игрок", fine.getPlayerName(), true),
                new EmbedField("Сумма", String.valueOf(fine.getAmount()), true),
                new EmbedField("Причина", fine.getReason(), false),
                new EmbedField("Снял", removedBy, true)
        );
        send(finesChannel, safe(fineRemovedTitle), "Штраф был снят.", colorFineRemoved, fields, false);
    }

    /**
     * The three fixed fields come first, then one inline field per details entry in the map's
     * iteration order. Keys are capitalized, so "number" becomes "Number". details must not be
     * null.
     */
    public void sendDocumentRegistered(String documentType, String registrarName, String targetName, Map<String, String> details) {
        if (!isReady(documentsChannel)) return;
        List<EmbedField> fields = new ArrayList<>();
        fields.add(new EmbedField("Тип", documentType, true));
        fields.add(new EmbedField("Игрок", targetName, true));
        fields.add(new EmbedField("Регистратор", registrarName, true));
        for (Map.Entry<String, String> entry : details.entrySet()) {
            fields.add(new EmbedField(capitalize(entry.getKey()), entry.getValue(), true));
        }

        send(documentsChannel, safe(documentCreatedTitle), "Зарегистрирован новый документ.", colorDocumentCreated, fields, false);
    }

    private void send(ChannelSettings channel, String title, String description, int color, List<EmbedField> fields, boolean withMention) {
        // Repeats isReady's test, so send never builds a payload for a disabled or unconfigured
        // channel, whichever method calls it.
        if (!enabled || channel == null || channel.uri == null) return;

        JsonObject payload = new JsonObject();
        if (username != null && !username.isBlank()) payload.addProperty("username", username);
        if (avatarUrl != null && !avatarUrl.isBlank()) payload.addProperty("avatar_url", avatarUrl);

        // A blank mention means no "content" line is added, and only the empty parse list below is
        // attached.
        String mention = withMention ? buildMention(channel) : "";
        // allowed_mentions is always attached: it whitelists just the mention that is sent (a role
        // mention never @everyone), and with none it parses nothing, so player text pings no one.
        JsonObject allowed;
        if (mention.isBlank()) {
            allowed = new JsonObject();
            allowed.add("parse", new JsonArray());
        } else {
            payload.addProperty("content", mention);
            allowed = buildAllowedMentions(channel);
        }
        payload.add("allowed_mentions", allowed);

        // With embeds on, every field becomes a Discord embed field. The timestamp is taken at
        // build time, not when the async post actually runs.
        if (embedsEnabled) {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", safe(title));
            embed.addProperty("description", safe(description));
            embed.addProperty("color", color);
            if (timestampEnabled) {
                embed.addProperty("timestamp", Instant.now().toString());
            }

            JsonArray jsonFields = new JsonArray();
            for (EmbedField field : fields) {
                JsonObject fieldObj = new JsonObject();
                fieldObj.addProperty("name", safe(field.name));
                // Discord rejects an embed field with an empty value, so a blank one is sent as "-".
                fieldObj.addProperty("value", safe(field.value).isBlank() ? "-" : field.value);
                fieldObj.addProperty("inline", field.inline);
                jsonFields.add(fieldObj);
            }
            embed.add("fields", jsonFields);

            if (footer != null && !footer.isBlank()) {
                JsonObject footerObj = new JsonObject();
                footerObj.addProperty("text", footer);
                embed.add("footer", footerObj);
            }

            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            payload.add("embeds", embeds);
        } else {
            // Plain mode writes the title, then the description, then one "name: value" line per
            // field. Unlike the embed path, blank values stay empty here.
            StringBuilder plain = new StringBuilder();
            plain.append(safe(title)).append('\n').append(safe(description)).append('\n');
            for (EmbedField field : fields) {
                plain.append(safe(field.name)).append(": ").append(safe(field.value)).append('\n');
            }
            // The mention, when present, is the first line, so the content reads "<@&123>", then a
            // new line, then the plain text.
            payload.addProperty("content", (mention.isBlank() ? "" : mention + "\n") + plain);
        }

        // The payload and channel are captured before scheduling, so a reload after this point
        // does not change where this message goes or what it says.
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(channel.uri)
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();

                // Blocking send on the async worker thread, bounded by the 10-second request
                // timeout.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // The response body is shortened to 250 characters plus "..." so a large error
                    // page doesn't flood the log.
                    plugin.getLogger().warning("Webhook HTTP " + response.statusCode() + ": " + cut(response.body(), 250));
                }
            } catch (Exception ex) {
                // This also covers a URI that passed URI.create but is not http or https, because
                // HttpRequest.newBuilder rejects it here with IllegalArgumentException.
                plugin.getLogger().warning("Webhook send failed: " + ex.getMessage());
            }
        });
    }

    /**
     * The channel's own URL wins, and the fallback is used only when it is missing or blank. The
     * URL is trimmed before parsing. On a syntax error the uri stays null, so the channel is
     * disabled, not half-configured.
     */
    private ChannelSettings parseChannel(FileConfiguration cfg, String basePath, String fallbackUrl) {
        String url = cfg.getString(basePath + ".url", "");
        if ((url == null || url.isBlank()) && fallbackUrl != null && !fallbackUrl.isBlank()) {
            url = fallbackUrl;
        }

        URI uri = null;
        if (url != null && !url.isBlank()) {
            try {
                uri = URI.create(url.trim());
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid webhook URL at " + basePath + ".url: " + ex.getMessage());
            }
        }

        // The role ID is cleaned to digits here, once per reload, so buildMention and
        // buildAllowedMentions can use it directly.
        String roleIdRaw = cfg.getString(basePath + ".mention.role-id", "");
        boolean everyone = cfg.getBoolean(basePath + ".mention.everyone-if-role-empty", false);
        return new ChannelSettings(uri, sanitizeRoleId(roleIdRaw), everyone);
    }

    private String buildMention(ChannelSettings channel) {
        if (!channel.roleId.isBlank()) {
            return "<@&" + channel.roleId + ">";
        }
        if (channel.everyoneIfRoleEmpty) {
            return "@everyone";
        }
        return "";
    }

    private JsonObject buildAllowedMentions(ChannelSettings channel) {
        JsonObject allowedMentions = new JsonObject();
        if (!channel.roleId.isBlank()) {
            JsonArray roles = new JsonArray();
            roles.add(channel.roleId);
            allowedMentions.add("roles", roles);
            return allowedMentions;
        }
        if (channel.everyoneIfRoleEmpty) {
            JsonArray parse = new JsonArray();
            parse.add("everyone");
            allowedMentions.add("parse", parse);
        }
        return allowedMentions;
    }

    /**
     * Used by the public methods to skip building fields at all when nothing could be sent.
     */
    private boolean isReady(ChannelSettings channel) {
        return this.enabled && channel != null && channel.uri != null;
    }

    /**
     * Removes braces, then keeps only digit characters, so "{<@&123 456>}" becomes "123456".
     * Character.isDigit also accepts non-ASCII digits. Input with no digits yields "", which means
     * no role.
     */
    private String sanitizeRoleId(String roleId) {
        if (roleId == null) return "";
        String cleaned = roleId.replace("{", "").replace("}", "").trim();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        return digits.toString();
    }

    private String safe(String text) {
        // Null becomes "" so string concatenation and Gson never see null text.
        return text == null ? "" : text;
    }

    private String cut(String text, int max) {
        // Returns null for null input. Longer text is cut to max characters plus "...", so a
        // 300-character body logs as 250 characters followed by "...".
        if (text == null || text.length() <= max) return text;
        return text.substring(0, max) + "...";
    }

    /**
     * Uppercases only the first character and leaves the rest as it is, so "fooBar" becomes
     * "FooBar". A key that starts with a space keeps that space as its first character.
     */
    private String capitalize(String value) {
        if (value == null || value.isBlank()) return "";
        if (value.length() == 1) return value.toUpperCase();
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Settings fixed for one channel. roleId is never null, and a null uri marks the channel as
     * unusable.
     */
    private static final class ChannelSettings {
        private final URI uri;
        private final String roleId;
        private final boolean everyoneIfRoleEmpty;

        private ChannelSettings(URI uri, String roleId, boolean everyoneIfRoleEmpty) {
            this.uri = uri;
            this.roleId = roleId == null ? "" : roleId;
            this.everyoneIfRoleEmpty = everyoneIfRoleEmpty;
        }
    }
}
