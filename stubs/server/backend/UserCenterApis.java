/*
 * Part of the backend stand-in (see BackendServer): the user centre (personal and truck info, frequent routes, payment password, head picture).
 */
package backend;

class UserCenterApis {

	static void register(BackendServer s) {
	}
}
