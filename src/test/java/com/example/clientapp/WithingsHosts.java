package com.example.clientapp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * Maps the two Withings hosts that Withings.java names to the Withings stand-in on 127.0.0.1, at the
 * port held by the system property PORT; any other https host fails as it would with no network.
 * Other protocols keep their own handlers. Set once per JVM.
 */
public class WithingsHosts {
	public static final String PORT = "withings.standin.port";

	public static synchronized void install(int port) {
		System.setProperty(PORT, String.valueOf(port));
		if (System.getProperty(PORT + ".mapped") != null)
			return;
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				if (!u.getHost().equals("oauth.withings.com") && !u.getHost().equals("wbsapi.withings.net"))
					throw new UnknownHostException(u.getHost());
				return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection();
			}
		});
		System.setProperty(PORT + ".mapped", "true");
	}
}
