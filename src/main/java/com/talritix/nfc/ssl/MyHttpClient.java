/*
 * DefaultHttpClient subclass whose connection manager serves plain http on port 80 and https on
 * port 443. Its https sockets come from a BKS trust store read from a raw app resource picked by
 * isProdMode. Hostnames are accepted only if they match an allowlist, and after that they must
 * also pass the certificate-name check. The base class calls createClientConnectionManager when it
 * needs a connection manager, and that call builds the socket factory from the context and mode
 * given to the constructor.
 */
package com.talritix.nfc.ssl;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class MyHttpClient extends DefaultHttpClient {
	final Context context;
	boolean isProdMode;

	public MyHttpClient(Context context, boolean isProdMode) {
		this.context = context;
		this.isProdMode = isProdMode;

	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			KeyStore trusted = KeyStore.getInstance("BKS");
			// Get the raw resource, which contains the keystore with
			// the trusted certificates

			Resources res = context.getResources();

			Log.d("HTTPs", "packageName: " + context.getPackageName());

			int storeResId;
			if (isProdMode) {
				// getIdentifier returns 0 when no such resource exists, and openRawResource(0)
				// then throws; the catch below turns that into an AssertionError.
				storeResId = res.getIdentifier("store_prod_ms", "raw",
						context.getPackageName());
			} else {
				storeResId = res.getIdentifier("mystore3", "raw",
						context.getPackageName());
			}
			Log.d("HTTPS", "my store rs ID is: " + storeResId);

			InputStream in = context.getResources().openRawResource(
					storeResId);
			try {
				// Initialize the keystore with the provided trusted
				// certificates
				// Provide the password of the keystore

				if (isProdMode) {
					// The password choice follows the same mode flag as the resource, so a store
					// and its password always come from the same branch.
					trusted.load(in, "PROD_KEYSTORE_PASSWORD".toCharArray());
				} else {
					trusted.load(in, "TEST_KEYSTORE_PASSWORD".toCharArray());
				}

				Log.d("HTTPS", "load cert");

			} finally {
				// Closes the resource even when load throws.
				in.close();
			}
			// The loaded store serves as the trust store for server certificates.
			SSLSocketFactory factory = new SSLSocketFactory(trusted);
			
			factory.setHostnameVerifier(new MyHostVerifier());
			return factory;
		} catch (Exception e) {
			// Every failure, including a missing resource or a wrong password, becomes an
			// AssertionError, an Error that catch (Exception) blocks do not stop.
			throw new AssertionError(e);
		}

	}
   public class MyHostVerifier extends AbstractVerifier{
	   /**
	    * Fixed entries plus the host parsed from the payment.url system property, or from the
	    * built-in default when it is unset; the property is read when each verifier is created.
	    */
	   String [] allowHost = new String[]{"203.0.113.1","203.0.113.2", "203.0.113.3", "203.0.113.3", java.net.URI.create(System.getProperty("payment.url", "https://203.0.113.1/")).getHost()};
	   @Override
	   public void verify(String hostName, String[] cns, String[] subjectAlts)
	   		throws SSLException {
			   boolean found = false;
			   for (int i = 0; i < allowHost.length; i++) {
				   // Case-insensitive exact match; no wildcard or subdomain matching.
				   if (hostName.equalsIgnoreCase(allowHost[i])) {
					   found = true;
					   break;
				   }
			   }
			   
			   // Passing the allowlist is not enough: the certificate's names must still match
			   // under AbstractVerifier's strict check.
			   if (!found)
				   throw new SSLException("error");
			   // the certificate must also name the host
			   verify(hostName, cns, subjectAlts, true);
		   
	   }
	   
   }

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		// SingleClientConnManager keeps one connection at a time for this client.
		return new SingleClientConnManager(getParams(), registry);
	}

}
