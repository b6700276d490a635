/*
 * Part of the backend stand-in (see BackendServer): loans (new-truck loan, Easy Credit Bao, requests, repayment plans).
 */
package backend;

class LoanApis {

	static void register(BackendServer s) {
	}
}
