/*
 * Tests how SupportedGames updates its list from a local HTTP server that serves files from a
 * folder and listens on a free port, which is written into the http.proxyPort system property.
 * Each test calls load, which starts the server, runs SupportedGames on its own thread and records
 * every status sent to its observer. The test then checks the statuses, the list version and the
 * items. tearDown stops the server, so every test must call load first.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: the newer list is taken from the update server only when its signature matches. */
@RunWith(RobolectricTestRunner.class)
public class SupportedGamesUpdateTest {
    private static final Path UPDATES = Paths.get("stubs/updates/www");
    private HttpServer server;
    /**
     * Observer callbacks may come from the worker thread while the test thread reads the list, so
     * a copy-on-write list is used.
     */
    private final List<Object> statuses = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("http.proxyPort", "9");
    }

    /** Serves the update stand-in's files, with the zip's bytes replaced by zipBytes when given. */
    private SupportedGames load(byte[] zipBytes) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash, so "/x/list.zip" resolves to
            // stubs/updates/www/x/list.zip.
            Path file = UPDATES.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            // Only .zip files that exist are swapped; a missing path still returns 404 and other
            // files are served unchanged.
            if (body != null && zipBytes != null && file.toString().endsWith(".zip")) body = zipBytes;
            // A length of -1 sends no body, which fits the empty 404 response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        SupportedGames games = new SupportedGames(RuntimeEnvironment.getApplication());
        games.addObserver((o, status) -> statuses.add(status));
        Thread t = new Thread(games);
        t.start();
        // join returns after 20 seconds even if the run has not finished, so the assertions may
        // then see only part of the statuses.
        t.join(20000);
        return games;
    }

    @Test
    public void newerSignedListReplacesTheBundledOne() throws Exception {
        SupportedGames games = load(null);
        assertEquals(List.of(SupportedGames.STATUS_DEFAULT, SupportedGames.STATUS_LATEST), statuses);
        assertEquals("1.01", games.gameListVersion);
        assertEquals(5, games.items.size());
        assertEquals("Lantern Run", games.items.get("com.example.lanternrun").title);
    }

    @Test
    public void zipThatDoesNotMatchItsSignatureIsRefused() throws Exception {
        byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/supported_games.zip"));
        // The bundled zip is served in place of the update zip while the server's signature file
        // is kept, so the two do not match.
        SupportedGames games = load(bundled);
        assertEquals(List.of(SupportedGames.STATUS_DEFAULT), statuses);
        assertEquals(3, games.items.size());
        assertFalse(games.items.containsKey("com.example.lanternrun"));
    }
}
