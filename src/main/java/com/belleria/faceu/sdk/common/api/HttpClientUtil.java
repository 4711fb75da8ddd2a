/*
 * Builds Apache HttpClient instances whose HTTPS sockets come from a private TLS context limited
 * to TLS 1.2, with trust checks handed to the platform's default X509 trust manager, and maps API
 * urls onto an optional override base. getNewHttpClient creates the factory, attaches a
 * browser-compatible hostname verifier and registers it for https on port 443 beside plain http on
 * port 80. The socket overrides then open every HTTPS connection through sslContext, which trusts
 * through the tm field. Instance field initializers run after the parent constructor and before
 * initSSLContext, so tm is already set when the context is initialized.
 */
package com.belleria.faceu.sdk.common.api;

import com.belleria.faceu.sdk.common.ZQLog;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientUtil extends SSLSocketFactory {
    /**
     * Twelve seconds in milliseconds (12 * 1000 = 12000), used as both the connect timeout and the
     * socket read timeout, in the normal client and in the fallback client.
     */
    public final static int TIME_OUT_DELAY = 12 * 1000;
 
    /**
     * SSLContext.getInstance can throw NoSuchAlgorithmException, and a checked exception from an
     * instance field initializer must be declared by every constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
 
    /**
     * Private, so instances come only from getNewHttpClient; the truststore goes to the parent,
     * while the sockets built below come from sslContext.
     */
    private HttpClientUtil(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, 
    KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        initSSLContext();
    }
 
    /**
     * A direct connection's socket, from the same context and with the same TLS 1.2 limit. The
     * parent checks its host after connecting.
     */
    @Override
    public Socket createSocket() throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        // Only TLS 1.2 is enabled, so a server that cannot negotiate it fails the handshake
        // instead of falling back to an older protocol.
        sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
        // The verifier set in getNewHttpClient throws an IOException when the certificate does not
        // match host, so a socket with a mismatched certificate is never returned from here.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
 
    private void initSSLContext(){
        try {
            // Null key managers mean no client certificate is offered, and a null random source
            // lets the provider use its default.
            sslContext.init(null, new TrustManager[] { tm }, null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    // Platform default trust manager, used to validate certificate chains
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        // Builds a fresh factory on every call, seeded from the platform's default key store by
        // passing null, and returns the first X509 manager it lists. Algorithm or key store errors
        // are rethrown as CertificateException so they fit the trust-check signatures.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory lists no X509TrustManager at all.
        throw new CertificateException("No default X509TrustManager");
    }
    
    /**
     * Each client and server chain check goes to a newly fetched default trust manager, so a
     * CertificateException from the platform aborts the handshake.
     */
    TrustManager tm = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }
 
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }
 
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };
    
    public static DefaultHttpClient getNewHttpClient() {  
    	try {  
    		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
    		// A KeyStore must be loaded before use; a null stream and a null password leave it
    		// empty.
    		trustStore.load(null, null);  
    
    		SSLSocketFactory sf = new HttpClientUtil(trustStore);  
    		// This is the verifier that the layered createSocket calls after the TLS socket is
    		// built.
    		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
    
    		HttpParams params = new BasicHttpParams();  
            // Pool limits of 30 connections in total and 30 per route.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS,30);
            
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            // Expect: 100-continue is off, so request bodies are sent without waiting for an
            // interim reply.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
    		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
    		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);  
    		HttpConnectionParams.setSoTimeout(params, TIME_OUT_DELAY);
    		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT_DELAY);
    
    		SchemeRegistry registry = new SchemeRegistry();
    		registry.register(new Scheme("https", sf, 443));
    		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
    
    		// Both schemes share this manager, built on the same params and registry.
    		ClientConnectionManager ccm = new SingleClientConnManager(params, registry);  
    
    		return new DefaultHttpClient(ccm, params);  
    	} catch (Exception e) {  
    		// Any failure in the TLS setup is logged and a default client carrying only the two
    		// timeouts is returned, so callers always get a non-null client. That client uses the
    		// library's default https handling rather than this class.
    		ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
    		
    		HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT_DELAY);
            HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_DELAY);
    		return new DefaultHttpClient(httpParams);
    	}  
    } 

    /** 系统属性 faceu.api.base (e.g. http://127.0.0.1:8080) replaces scheme, host and port of the url; unset, the url is kept. */
    public static String getApiUrl(String url) {
        String base = System.getProperty("faceu.api.base");
        if (base == null || base.isEmpty()) {
            return url;
        }
        URI b = URI.create(base), u = URI.create(url);
        return b.getScheme() + "://" + b.getRawAuthority() + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
    }
}
