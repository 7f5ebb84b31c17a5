/*
 * The stand-ins of the servers the data plug-ins call (issue 17), routed together.
 */
package com.cybetec.stubs;

public final class PlugIns {

	/** The comments server (the portal's index.php on the edition host). */
	public final Comments comments = new Comments();

	void route(StandIns stubs) {
		stubs.route("services.example", "/gaia-portal/endpoint/portal/index.php", comments);
	}

	void reset() {
		comments.reset();
	}
}
