/*
 * Part of the backend stand-in (see BackendServer): the finder boards (goods, second-hand trucks, jobs).
 */
package backend;

class FinderApis {

	static void register(BackendServer s) {
	}
}
