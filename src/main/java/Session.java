/*
 * Holds one game session's state and draws it. The constructor packs the /text.dat resource into a
 * text table, and baseUrl reads the request URL from entry 158. The tests show its RemoteFetcher,
 * linked back through owner, writing each response into buffer and fields such as status, mode,
 * cursors and log. While the screen is shown a timer repaints it every 200 ms, and paint prints
 * status, phase, last event and log.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the game's session and its screen; its RemoteFetcher loads responses into it
public final class Session extends Canvas {
    final RemoteFetcher fetcher = new RemoteFetcher();
    final Progress progress = new Progress();
    final TokenSource tokenSource = new TokenSource();

    // text table: entry i spans textBytes[offsets[i]] up to textBytes[offsets[i + 1]]
    int[] offsets;
    byte[] textBytes;

    // response buffer
    final byte[] buffer = new byte[1024];

    // seed of the response key
    int xorSeed = 0x5A3C96E1;

    byte checkByte;
    /**
     * The tests show a response dropped when this no longer holds the token its fetch drew.
     */
    int activeToken;
    /**
     * A request id whose response is dropped; the tests expect it back at -1 and status at 0
     * afterwards.
     */
    int skipType = -1;
    byte status;
    byte mode;
    int cursorA;
    int cursorB;
    byte reconnectFlag;
    int lastFlag;
    int lastEvent;
    /**
     * Failure codes are appended here, each ending in "_".
     */
    String log = "";
    long lastTime;

    // redraws the screen while it is shown, as the game's frames
    private Timer frames;

    public Session() throws IOException {
        // Set before any request can run, since the fetcher loads responses into its owner.
        fetcher.owner = this;

        // one entry a line
        InputStream in = getClass().getResourceAsStream("/text.dat");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            raw.write(b);
        }
        in.close();
        byte[] lines = raw.toByteArray();
        // Sized for the worst case: there can never be more entries than bytes. Newlines are left
        // out, so the tail goes unused. For "ab\nc\n", textBytes starts "abc" and offsets starts
        // 0, 2, 3.
        textBytes = new byte[lines.length];
        offsets = new int[lines.length + 1];
        int length = 0;
        int entry = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] == '\n') {
                // A newline closes the current entry; offsets[0] stays 0 as the first entry's
                // start.
                offsets[++entry] = length;
            } else {
                textBytes[length++] = lines[i];
            }
        }
    }

    // the request URL that the fetcher appends a request text to
    final String baseUrl() {
        // Entry 158 is the 159th line, so the file needs at least 159 lines ending in a newline.
        return new String(textBytes, offsets[158], offsets[159] - offsets[158]);
    }

    final void refresh() {
        repaint();
    }

    final void postEvent(int id, boolean show) {
        lastEvent = id;
        if (show) {
            repaint();
            // serviceRepaints makes the event visible before this returns.
            serviceRepaints();
        }
    }

    protected void showNotify() {
        // A new Timer on each show, since a cancelled Timer can't take new tasks.
        frames = new Timer();
        frames.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 200, 200);
    }

    protected void hideNotify() {
        frames.cancel();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int line = g.getFont().getHeight();
        g.drawString("status " + status, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("phase " + progress.phase, 0, line, Graphics.TOP | Graphics.LEFT);
        g.drawString("event " + lastEvent, 0, 2 * line, Graphics.TOP | Graphics.LEFT);
        g.drawString("log " + log, 0, 3 * line, Graphics.TOP | Graphics.LEFT);
    }
}
