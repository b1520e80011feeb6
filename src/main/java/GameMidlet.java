/*
 * Starts the game: builds a Session, which reads its text table, makes it the current screen, sets
 * its phase to 1 and queues the opening request "start" with id 30 and mode 2 on its fetcher.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// the game's start: shows the session and sends its opening request
public final class GameMidlet extends MIDlet {
    protected void startApp() throws MIDletStateChangeException {
        Session session;
        try {
            session = new Session();
        } catch (IOException ex) {
            // A failing read of the text table aborts the start, so no screen is shown.
            throw new MIDletStateChangeException(ex.toString());
        }
        Display.getDisplay(this).setCurrent(session);
        session.progress.phase = 1;
        session.fetcher.requestText = "start";
        session.fetcher.requestId = 30;
        session.fetcher.enqueue((byte)2);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
