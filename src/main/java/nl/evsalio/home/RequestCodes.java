package nl.evsalio.home;

/** Monotonic callback request-code allocator that can be restored from a saved value. */
public final class RequestCodes {
    public static final int FIRST = 1024;
    public static final int LAST = 65534;

    private int next;

    public RequestCodes(int restored) {
        // A restored 65535 is kept, so an exhausted allocator stays exhausted instead of
        // restarting at FIRST.
        next = restored >= FIRST && restored <= 65535 ? restored : FIRST;
    }

    /** Returns a never-reused code. This deliberately fails instead of wrapping. */
    public int next() {
        if (next > LAST) {
            throw new IllegalStateException("Callback code space exhausted");
        }
        return next++;
    }

    public int snapshot() {
        return next;
    }
}
