/*
 * Stand-in for the WebLogic server's weblogic.version, which no registry serves; it only names
 * itself.
 */
package weblogic;

public class version {
	public static String getVersions() {
		return "WebLogic stand-in (stubs/)";
	}
}
