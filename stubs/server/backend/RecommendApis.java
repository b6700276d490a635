/*
 * Part of the backend stand-in (see BackendServer): recommendations and points.
 */
package backend;

class RecommendApis {

	static void register(BackendServer s) {
	}
}
