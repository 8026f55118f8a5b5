/*
 * Runs a local HTTP receiver and checks the JSON the plug-in posts to webhook URLs. It covers
 * which channel URL each kind of event reaches, the embed or plain-text body, the mention and
 * allowed_mentions fields, and silence when disabled. The receiver records each request's path and
 * body on a queue. post() ticks the server once, then takes exactly one queued request and checks
 * its path.
 */
package ru.quanovia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class WebhookTest extends ServerTestBase {

    HttpServer http;
    String base;
    /**
     * The receiver's handler thread fills this and the test thread drains it, hence a blocking
     * queue.
     */
    final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    StandInPlayer ann;

    @BeforeEach
    void receiver() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            posts.add(new String[] {exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        ann = server.join("Ann");
    }

    @AfterEach
    void stopReceiver() {
        http.stop(0);
    }

    /** Lets the async post go out; answers the body of the one request, which went to the path. */
    JsonObject post(String path) throws InterruptedException {
        // One tick lets a task queued for the next tick run. The poll then waits up to 5 s, since
        // the request arrives on the receiver's thread.
        server.tick(1);
        String[] request = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull(request, "nothing posted");
        assertEquals(path, request[0]);
        return JsonParser.parseString(request[1]).getAsJsonObject();
    }

    @Test
    void policeCallPostsEmbedToCallsUrl() throws Exception {
        configure("webhook", "webhook.enabled", true, "webhook.channels.calls.url", base + "/calls");
        type(ann, "/callpolice Robbery at the bank");
        JsonObject body = post("/calls");
        assertEquals("LawRP Bot", body.get("username").getAsString());
        // No mention is configured, so the body has no content field at all.
        assertFalse(body.has("content"));
        JsonObject embed = body.getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("Вызов: Полиция", embed.get("title").getAsString());
        JsonObject reason = embed.getAsJsonArray("fields").get(1).getAsJsonObject();
        assertEquals("Причина", reason.get("name").getAsString());
        assertEquals("Robbery at the bank", reason.get("value").getAsString());
    }

    @Test
    void channelsFallBackToLegacyUrlAndActionsToCalls() throws Exception {
        // Only the legacy webhook.url and the calls channel are set. An action such as /restrain
        // goes to the calls URL, while fines and documents fall back to the legacy URL.
        configure("webhook", "webhook.enabled", true, "webhook.url", base + "/legacy", "webhook.channels.calls.url", base + "/calls");
        StandInPlayer bob = officer("Bob");
        type(bob, "/restrain Ann");
        assertEquals("Действие: Залом", post("/calls").getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString());
        console("fine Ann 50 Theft");
        post("/legacy");
        console("createpassport Ann Smith Anna 25 Human 170 60");
        post("/legacy");

        // Once their own URLs exist, actions, fines and documents leave the fallbacks, while calls
        // keep /calls.
        configure("webhook", "webhook.channels.actions.url", base + "/actions",
                "webhook.channels.fines.url", base + "/fines", "webhook.channels.documents.url", base + "/docs");
        type(bob, "/unhandcuff Ann");
        post("/actions");
        console("unfine Ann");
        assertEquals("Штраф снят", post("/fines").getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString());
        console("fine Ann 50 Theft");
        post("/fines");
        console("createthird Ann Smith Anna Captain");
        post("/docs");
        type(ann, "/callpolice Robbery at the bank");
        post("/calls");
        // An empty queue at the end means each event produced exactly one post.
        assertTrue(posts.isEmpty());
    }

    @Test
    void callsMentionTheRoleOrEveryoneOnly() throws Exception {
        configure("webhook", "webhook.enabled", true, "webhook.channels.calls.url", base + "/calls",
                "webhook.channels.calls.mention.role-id", "<@&123>");
        type(ann, "/callpolice Robbery at the bank");
        JsonObject body = post("/calls");
        assertEquals("<@&123>", body.get("content").getAsString());
        assertEquals("{\"roles\":[\"123\"]}", body.get("allowed_mentions").toString());
        // An action posted to the calls channel carries no mention: no content, and an empty parse
        // list so nothing in the message pings.
        type(officer("Bob"), "/restrain Ann");
        body = post("/calls");
        assertFalse(body.has("content"));
        assertEquals("{\"parse\":[]}", body.get("allowed_mentions").toString());

        // An empty role-id with everyone-if-role-empty set turns the mention into @everyone,
        // allowed through parse everyone.
        configure("webhook", "webhook.channels.calls.mention.role-id", "", "webhook.channels.calls.mention.everyone-if-role-empty", true);
        // A new caller is used because Ann is still under the call cooldown.
        type(server.join("Carl"), "/callpolice Robbery at the bank");
        body = post("/calls");
        assertEquals("@everyone", body.get("content").getAsString());
        assertEquals("{\"parse\":[\"everyone\"]}", body.get("allowed_mentions").toString());
    }

    @Test
    void plainTextModeAndDisabledWebhook() throws Exception {
        // The role is the bare 123 here, yet content below starts with <@&123>, so a bare id gets
        // wrapped.
        configure("webhook", "webhook.enabled", true, "webhook.channels.calls.url", base + "/calls",
                "webhook.channels.calls.mention.role-id", "123", "webhook.embeds.enabled", false);
        type(ann, "/callpolice Robbery at the bank");
        JsonObject body = post("/calls");
        assertFalse(body.has("embeds"));
        // With embeds off, the title, description and fields become content lines after the
        // mention, each ending in a newline.
        assertEquals("<@&123>\nВызов: Полиция\nНовый вызов по службе **Полиция**\nИгрок: Ann\n"
                + "Причина: Robbery at the bank\nМир: world\nКоординаты: 0 64 0\n", body.get("content").getAsString());

        configure("webhook", "webhook.enabled", false);
        type(server.join("Carl"), "/callpolice Robbery at the bank");
        // 300 ms without a request is taken as proof that nothing was sent.
        server.tick(1);
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
    }
}
