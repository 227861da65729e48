package nl.evsalio.home;

/** Correlates a pending activity result with a document generation. */
public final class ScopedResult {
    private int code = -1;
    private long document = -1L;
    private boolean ready;

    /** Records that exactly one operation is outstanding for this document generation. */
    public void begin(int requestCode, long documentGeneration) {
        if (requestCode < RequestCodes.FIRST || requestCode > RequestCodes.LAST) {
            throw new IllegalArgumentException("Invalid callback code");
        }
        if (code != -1) throw new IllegalStateException("Operation still pending");
        code = requestCode;
        document = documentGeneration;
        ready = false;
    }

    /** Accepts only the first matching completion. */
    public boolean receive(int requestCode) {
        // The code check rejects completions when nothing is pending, even a stray -1.
        if (code != requestCode || code == -1 || ready) return false;
        ready = true;
        return true;
    }

    public boolean ready(long currentDocumentGeneration) {
        // A completion from an earlier document generation is never ready. cancel must run before
        // the next begin.
        return code != -1 && ready && currentDocumentGeneration == document;
    }
    public boolean pending() { return code != -1; }

    /** Clears the pending operation. */
    public void cancel() {
        code = -1;
        document = -1L;
        ready = false;
    }
}
