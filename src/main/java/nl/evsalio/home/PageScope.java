/*
 * Tracks a generation counter for the shown page, so that callbacks can check they still belong to
 * the same live, trusted document. Both navigate and destroy raise the generation. After destroy
 * nothing matches again, because alive never returns to true.
 */
package nl.evsalio.home;

public final class PageScope {
	private long generation = 0;
	private boolean alive = true;
	private boolean visible = false;
	private boolean trustedDocument = false;

	public long navigate(String topUrl) {
		generation += 1;
		trustedDocument = alive && NavigationPolicy.trusted(topUrl);
		return generation;
	}

	public long ticket() {
		return generation;
	}

	public void visible(boolean foreground) {
		visible = alive && foreground;
	}

	public boolean matches(long pageGeneration, String topUrl) {
		return alive && trustedDocument && generation == pageGeneration && NavigationPolicy.trusted(topUrl);
	}

	public boolean interactive(long pageGeneration, String topUrl) {
		return visible && matches(pageGeneration, topUrl);
	}

	public void destroy() {
		alive = false;
		visible = false;
		trustedDocument = false;
		generation += 1;
	}
}
