/*
 * Tracks at most one pending popup navigation. begin records the page context and expected URL and
 * returns a ticket. take redeems that ticket once and returns the actual URL only if the page is
 * unchanged and routing does not block it. cancel voids it.
 */
package nl.evsalio.home;

public final class PopupNavigation {
    private long sequence;
    private long pending = -1;
    private long document;
    private String source;
    private String expected;

    public long begin(boolean gesture, boolean anchor, boolean current,
            long documentSequence, String currentUrl, String candidate) {
        // Cancelling first bumps sequence, so each accepted begin returns a new ticket; starting
        // from 0, the first ticket is 1.
        cancel();
        if (!gesture || !anchor || !current ||
                !NavigationPolicy.trusted(currentUrl)) {
            return -1;
        }
        document = documentSequence;
        source = currentUrl;
        expected = candidate;
        pending = sequence;
        return pending;
    }

    public String take(long request, long documentSequence, String currentUrl,
            boolean current, String actual) {
        // Clearing pending makes every ticket single-use, whether or not the checks below pass.
        if (request < 0 || request != pending) {
            return null;
        }
        pending = -1;
        boolean samePage = current && document == documentSequence &&
                source.equals(currentUrl);
        // A null expected URL accepts any actual URL that routing does not block.
        boolean same = samePage && (expected == null || expected.equals(actual)) &&
                NavigationPolicy.route(actual) != NavigationPolicy.Route.BLOCK;
        return samePage && same ? actual : null;
    }

    public void cancel(long request) {
        // A stale ticket leaves a newer pending request untouched.
        if (request == pending) {
            cancel();
        }
    }

    public void cancel() {
        sequence++;
        pending = -1;
        source = null;
        expected = null;
    }
}
