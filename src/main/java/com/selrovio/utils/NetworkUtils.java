/*
 * Network helpers built on the application context from ARLabsApp: connectivity and mobile-data
 * checks, reading a stream fully into a String, and building an SSLContext that trusts a single CA
 * certificate loaded from assets.
 */
package com.selrovio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NetworkUtils {
	
	/**
	 * Checks if internet connection is available.
	 *
	 * @return True if there is an active network connection and it is connected.
	 */
	public static boolean isNetworkConnected(){

		Context context = ARLabsApp.getAppContext();

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 

		// A null active network means no connection; otherwise the network must also report
		// connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Obtain if mobile data connections (e.g GPRS, EDGE, 3G) are turned on.
	 *
	 * Note: it should be referred as mobile data in UI and stuff
	 */
	public static boolean isMobileDataEnabled(){

	    Context context = ARLabsApp.getAppContext();

	    boolean mobileDataEnabled = false; // Assume disabled
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
		    // A missing setting defaults to 1, so devices without mobile_data count as enabled;
		    // API 17 moved the setting from Secure to Global.
		    mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
	    } else {
	        mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
	    }

	    return mobileDataEnabled;
	}
	
	public static String readStreamToString(InputStream inputStream) throws IOException {
        
        byte[] buffer = new byte[1024];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int readCnt;
        
        while( ( readCnt = inputStream.read(buffer) ) != -1 ) {
        	
            outputStream.write(buffer, 0, readCnt);
        }

        // Decodes with the platform default charset; the stream is left open for the caller.
        return new String(outputStream.toByteArray());
	}
	
	/**
	 * Returns null if the asset cannot be read or any certificate, keystore or TLS step fails,
	 * since both exception types are only logged.
	 */
	public static SSLContext createSslContext(String caFileAssetName) {
		
		Context context = ARLabsApp.getAppContext();
		
        SSLContext customSslContext = null;
        try {
           CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
           Certificate ca;
           
           // Load CAs.
           InputStream caInput = new BufferedInputStream(context.getAssets().open(caFileAssetName));
           try {
              ca = certificateFactory.generateCertificate(caInput);
              System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
              
           } finally {
              caInput.close();
           }
           
           // Create a KeyStore.
           String keyStoreType = KeyStore.getDefaultType();
           KeyStore keyStore = KeyStore.getInstance(keyStoreType);
           // load(null, null) initializes an empty keystore, which setCertificateEntry requires;
           // the CA becomes its only entry, under the alias ca.
           keyStore.load(null, null);
           keyStore.setCertificateEntry("ca", ca);
           
           // Create a TrustManager.
           String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
           TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
           // Trust managers from this factory accept only chains that end at that single CA, not
           // the system trust store.
           tmf.init(keyStore);
           
           // Create a SSLContext with the KeyStore.
           customSslContext = SSLContext.getInstance("TLS");
           // No key managers means no client certificate, and a null SecureRandom uses the
           // default.
           customSslContext.init(null, tmf.getTrustManagers(), null);
           
        } catch (GeneralSecurityException ex) {
           ex.printStackTrace();
        } catch (IOException ex) {
           ex.printStackTrace();
        }  
        
        return customSslContext;
	}

}
