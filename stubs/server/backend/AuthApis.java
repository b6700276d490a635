/*
 * Part of the backend stand-in (see BackendServer): documents (credit and insurance authentication, uploads, credit profile).
 */
package backend;

class AuthApis {

	static void register(BackendServer s) {
	}
}
