/*
 * Static checks and timing constants for doorbell-style alerts. event validates a topic string
 * against its kind, page and origin accept only URLs that NavigationPolicy.trusted passes and
 * whose path or shape matches fixed forms, and duration picks a ring length per kind. Recent keeps
 * each claimed topic for 180 seconds, so a repeat claim within that window fails.
 */
package nl.evsalio.home;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class DoorbellPolicy {
    static final int RINGS = 5;
    static final long RING_MS = 2000;
    static final long GAP_MS = 500;
    static final long DURATION_MS = 12000;
    private DoorbellPolicy() {}

    /**
     * Only the kinds call and chat pass, and the topic must be the kind followed by two
     * colon-separated groups of 32 lowercase hex characters. The kind is put into the regex only
     * after it has been limited to those two words, so it adds no pattern syntax.
     */
    static boolean event(String topic, String kind) {
        return ("call".equals(kind) || "chat".equals(kind))
                && topic != null
                && topic.matches(kind + ":[a-f0-9]{32}:[a-f0-9]{32}");
    }

    /**
     * The raw path is compared, so percent-encoded characters must match as written. A URI parse
     * error rejects the URL.
     */
    static boolean page(String url) {
        if (!NavigationPolicy.trusted(url)) return false;
        try {
            String path = new URI(url).getRawPath();
            return "/home/mijn/proef/".equals(path)
                    || "/home/mijn/proef/index.php".equals(path)
                    || "/me/".equals(path) || "/me".equals(path)
                    || (path != null && (path.matches("/r/[A-Za-z0-9_-]{32}/?")
                    || path.matches("/user/[a-z][a-z0-9._-]{2,31}/?")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts only a bare origin: an empty or root path and no query or fragment, so a trusted
     * host with path / passes but /x or /?a=1 does not. A null path throws, is caught and gives
     * false.
     */
    static boolean origin(String url) {
        if (!NavigationPolicy.trusted(url)) return false;
        try {
            URI uri = new URI(url);
            return (uri.getPath().isEmpty() || "/".equals(uri.getPath()))
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any kind other than call, null included, gets the short RING_MS.
     */
    static long duration(String kind) {
        return "call".equals(kind) ? DURATION_MS : RING_MS;
    }

    static final class Recent {
        private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

        /**
         * Purges entries whose expiry is at or before now, then refuses a topic still present; a
         * new topic expires 180000 ms after now. Above 128 entries the oldest insertions go first,
         * since LinkedHashMap iterates in insertion order.
         */
        synchronized boolean claim(String topic, long now) {
            for (Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator(); it.hasNext();) {
                if (it.next().getValue() <= now) it.remove();
            }
            if (seen.containsKey(topic)) return false;
            seen.put(topic, now + 180_000);
            while (seen.size() > 128) seen.remove(seen.keySet().iterator().next());
            return true;
        }

        /**
         * Does not purge; it checks the expiry itself, so a stale entry counts as absent.
         */
        synchronized boolean contains(String topic, long now) {
            return seen.containsKey(topic) && seen.get(topic) > now;
        }
    }
}
