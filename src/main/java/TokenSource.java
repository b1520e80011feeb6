import java.util.Random;

// random request tokens for the session
public final class TokenSource extends Random {
    // any int for a negative bound, else 0 up to bound
    final int nextToken(int bound) {
        return bound < 0 ? nextInt() : nextInt(bound);
    }
}
