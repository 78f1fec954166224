package com.veltania.lg.app.loader;

import android.content.res.Resources;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * Apache client whose https connections trust the certificates of a BKS keystore kept in the
 * raw resources (R.raw.ca_store).
 */
public class HttpsClient extends DefaultHttpClient {
    private static final String STORE_TYPE = "BKS";
    private static final String STORE_PASSWORD = "ca_store";

    private final Resources mRes;
    private final int mStoreId;

    public HttpsClient(Resources res, int storeId) {
        mRes = res;
        mStoreId = storeId;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        return new BasicClientConnectionManager(registry);
    }

    private SSLSocketFactory newSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance(STORE_TYPE);
            InputStream in = mRes.openRawResource(mStoreId);
            try {
                trusted.load(in, STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            return new SSLSocketFactory(trusted);
        } catch (Exception e) {
            throw new IllegalStateException("Can't load the trusted keystore", e);
        }
    }
}
