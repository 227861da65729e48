/*
 * Tracks one page load at a time. Each begin raises a generation number, and finish, committed and
 * timedOut ignore callbacks carrying an older one. Fragments are ignored when comparing URLs, and
 * request filters out repeated navigation targets.
 */
package nl.evsalio.home;

public final class LoadState {
    private boolean loading, failed, committed;
    private String url;
    private String requested;
    private long generation;
    public long begin(String target) {
        generation++; url = target; requested = target;
        loading = true; failed = false; committed = false; return generation;
    }
    public boolean finish(String finished) { return finish(generation, finished); }
    /**
     * For example, begin("a#x") then finish("a#y") returns true; a second finish returns false
     * because loading is already cleared.
     */
    public boolean finish(long finishedGeneration, String finished) {
        if (finishedGeneration != generation) return false;
        if (!loading || failed || url == null || !sameDocument(url, finished)) return false;
        loading = false; requested = null; return true;
    }
    public long ticket() { return generation; }
    public void commit(String finished) {
        if (loading && !failed && sameDocument(url, finished)) committed = true;
    }
    public boolean committed(long finishedGeneration) {
        return finishedGeneration == generation && loading && !failed && committed;
    }
    public boolean request(String target, String acknowledged, boolean recovery) {
        if (target == null) return false;
        // Outside recovery, a target already acknowledged or already requested is skipped;
        // recovery always passes.
        if (!recovery && (target.equals(acknowledged) || target.equals(requested))) return false;
        requested = target; return true;
    }
    public boolean timedOut(long activeGeneration) {
        return activeGeneration == generation && loading && !failed;
    }
    public void fail() { loading = false; failed = true; requested = null; committed = false; }
    public static boolean sameDocument(String left, String right) {
        if (left == null || right == null) return false;
        // A split limit of 2 cuts at the first '#', so only the part before the fragment is
        // compared.
        return left.split("#", 2)[0].equals(right.split("#", 2)[0]);
    }
    public boolean loading() { return loading; }
    public boolean failed() { return failed; }
}
