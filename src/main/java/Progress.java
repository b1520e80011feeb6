// progress of the session's current request
public final class Progress {
    int stage;
    int phase;
    boolean aborted;
}
