package fenvalio.dropsession;

/**
 * Reports failures on the Java console.
 */
class Error {
	/**
	 * Lines are prefixed with the applet's name on standard error.
	 */
	static void Msg(String message) {
		System.err.println("Dropsession: " + message);
	}
}
