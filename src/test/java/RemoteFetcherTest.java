/*
 * Tests RemoteFetcher end to end against GameServer on localhost. startGame starts GameServer,
 * then runs GameMidlet in a headless emulator and polls until its current screen is a Session.
 * Each test drives a fetcher through send, which sets the request fields, enqueues and waits, then
 * checks what the response left in the session. Tests that stop the server restart it in a finally
 * block, so later tests still find it listening.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

public class RemoteFetcherTest {
    private static HttpServer server;
    /**
     * Typed Object because getCurrent gives a Displayable. If no Session is shown within 5 s, the
     * cast in startBringsPhaseTwo fails.
     */
    private static Object started;

    // the stand-in, then the game as the host starts it
    @BeforeClass
    public static void startGame() throws Exception {
        server = GameServer.start();
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        // At most 100 polls, 50 ms apart, so 5 s in all.
        for (int i = 0; i < 100 && !(started instanceof Session); ++i) {
            Thread.sleep(50);
            started = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void send(Session session, String text, int id, int mode) throws InterruptedException {
        session.fetcher.requestText = text;
        session.fetcher.requestId = id;
        session.fetcher.enqueue((byte)mode);
        await(session.fetcher);
    }

    /**
     * Waits up to 5 s while a fetch runs or resultCode is positive. The tests read 0 as success
     * and -5 as failure. A timeout returns silently and leaves the asserts to fail.
     */
    private static void await(RemoteFetcher fetcher) throws InterruptedException {
        for (int i = 0; i < 100 && (fetcher.running || fetcher.resultCode > 0); ++i) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startBringsPhaseTwo() throws Exception {
        Session session = (Session)started;
        // The opening request from startApp may still be in flight.
        await(session.fetcher);
        assertEquals(1, session.status);
        assertEquals(2, session.progress.phase);
    }

    @Test
    public void fetchLoadsResponseIntoSession() throws Exception {
        Session session = new Session();
        // Preset values, so the test can see the response reset both cursors to 0 and set
        // reconnectFlag to 2.
        session.reconnectFlag = 1;
        session.cursorA = 4;
        session.cursorB = 4;
        send(session, "abc", 5, 2);
        assertEquals(0, session.fetcher.resultCode);
        // GameServer echoes status byte 1 followed by the request text, so "abc" gives the four
        // bytes \1abc.
        assertEquals("\1abc", new String(session.buffer, 0, 4));
        assertEquals(1, session.status);
        assertEquals(1, session.mode);
        assertEquals(0, session.cursorA);
        assertEquals(0, session.cursorB);
        assertEquals(2, session.reconnectFlag);
    }

    @Test
    public void queueServesEachRequestInTurn() throws Exception {
        Session session = new Session();
        // Seed 7 makes the tokens repeatable. Random(7) replays the same draws, so the third
        // fetch's token is the third nextInt masked to a non-negative value.
        session.tokenSource.setSeed(7);
        session.fetcher.requestId = 5;
        session.fetcher.requestText = "a";
        session.fetcher.enqueue((byte)2);
        session.fetcher.requestText = "b";
        session.fetcher.enqueue((byte)2);
        send(session, "c", 5, 2);
        Random tokens = new Random(7);
        tokens.nextInt();
        tokens.nextInt();
        int third = tokens.nextInt() & 0x7FFFFFFF;
        // one token a fetch: all three served
        assertEquals(third, session.activeToken);

        // The test expects neither an empty text nor mode 1 to change activeToken.
        send(session, "", 5, 2);
        send(session, "d", 5, 1);
        assertEquals(0, session.fetcher.resultCode);
        assertEquals(third, session.activeToken);

        // a newer request replaces the token: the response is dropped, the
        // connection closed and the thread ended, so the next request is served
        int port = server.getAddress().getPort();
        // The server is stopped so this raw socket on the same port takes the next request.
        server.stop(0);
        try (ServerSocket replaced = new ServerSocket(port)) {
            session.fetcher.requestText = "e";
            session.fetcher.enqueue((byte)2);
            Socket client = replaced.accept();
            client.setSoTimeout(3000);
            // Changing the token before the response arrives plays the part of a newer request.
            session.activeToken = -1;
            // Content-Length 9 is the 4-byte big-endian length prefix plus 5 body bytes. Only the
            // prefix \0\0\0\5 is sent.
            client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 9\r\n\r\n\0\0\0\5".getBytes());
            InputStream request = client.getInputStream();
            // Reads until the fetcher closes the connection. The 3 s timeout throws if it never
            // does.
            while (request.read() >= 0) {
            }
        } finally {
            server = GameServer.start();
        }
        // The next send must start only after the fetch thread has ended.
        for (int i = 0; i < 100 && session.fetcher.running; ++i) {
            Thread.sleep(50);
        }
        send(session, "f", 5, 2);
        assertEquals("\1f", new String(session.buffer, 0, 2));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // With no server, both fetches fail with -5. Only the foreground session, status 1, posts
        // event 63, resets status to 0 and logs a code. The opening id 30 posts no event.
        server.stop(0);
        Session foreground = new Session();
        Session opening = new Session();
        try {
            foreground.status = 1;
            send(foreground, "x", 5, 2);
            send(opening, "x", 30, 2);
        } finally {
            server = GameServer.start();
        }
        assertEquals(-5, foreground.fetcher.resultCode);
        assertTrue(foreground.log, foreground.log.endsWith("704205_"));
        assertEquals(0, foreground.status);
        assertEquals(63, foreground.lastEvent);
        assertEquals(-5, opening.fetcher.resultCode);
        assertEquals(0, opening.lastEvent);

        Session wrongKey = new Session();
        // Flips the low bit of the key bytes where j % 4 is 0 in GameServer's scheme, so the
        // decoded response fails and a different code ends the log.
        wrongKey.xorSeed ^= 1;
        send(wrongKey, "x", 5, 2);
        assertEquals(-5, wrongKey.fetcher.resultCode);
        assertTrue(wrongKey.log, wrongKey.log.endsWith("705006_"));
    }

    @Test
    public void skippedTypeIsDropped() throws Exception {
        Session session = new Session();
        // The response to id 7 matches skipType, so it is dropped and status is reset.
        session.skipType = 7;
        session.status = 3;
        send(session, "abc", 7, 2);
        assertEquals(0, session.fetcher.resultCode);
        assertEquals(-1, session.skipType);
        assertEquals(0, session.status);
    }
}
