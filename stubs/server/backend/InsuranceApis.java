/*
 * Part of the backend stand-in (see BackendServer): insurance (requests, progress, policies).
 */
package backend;

class InsuranceApis {

	static void register(BackendServer s) {
	}
}
