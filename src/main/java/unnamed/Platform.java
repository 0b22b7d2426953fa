/*
 * Hands a URL to the MIDlet's platformRequest; failures reach the caller.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Platform {
	public static void open(Object midlet, String url) throws Exception {
		((MIDlet) midlet).platformRequest(url);
	}
}
