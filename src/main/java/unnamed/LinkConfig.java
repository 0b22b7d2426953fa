package unnamed;

import javax.microedition.midlet.MIDlet;

public final class LinkConfig {
	public static String url;

	// the Link-URL property; null where it is absent
	public static String load(Object midlet) {
		// The property is read on every call; url is not set by this method.
		return ((MIDlet) midlet).getAppProperty("Link-URL");
	}
}
