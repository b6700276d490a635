/*
 * Part of the backend stand-in (see BackendServer): oil cards and checkout (card applications, recharges, orders, payments).
 */
package backend;

class OilCardApis {

	static void register(BackendServer s) {
	}
}
