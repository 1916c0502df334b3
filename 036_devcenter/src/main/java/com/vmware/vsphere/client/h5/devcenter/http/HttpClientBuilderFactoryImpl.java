/*
 * Supplies Apache HttpClient builders whose TLS trust comes from the KeystoreService key store.
 * That store is loaded once in the constructor into a shared SSLContext. Only https URIs get that
 * context, and in local development mode they also skip host name checking; other URIs get a plain
 * builder.
 */
package com.vmware.vsphere.client.h5.devcenter.http;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Creates HttpClientBuilder objects. The created builders require the vSphere WebClient remote keystore
 * to be initialized.
 */
public class HttpClientBuilderFactoryImpl implements HttpClientBuilderFactory {

    private SSLContext _sslContext;

    private final boolean _isInLocalDevelopmentMode;

    HttpClientBuilderFactoryImpl(KeystoreService keystoreService, ConfigurationService configurationService)
            throws GeneralSecurityException {
        // Load the remote trusted CAs
        _sslContext = SSLContexts.custom().loadTrustMaterial(keystoreService.getKeyStore(), null).build();

        // Read once at construction, so later changes to local.development do not affect the
        // builders.
        _isInLocalDevelopmentMode = PropertyUtil.getBooleanProperty(configurationService, "local.development", false);
    }

    @Override
    public HttpClientBuilder getHttpClientBuilder(URI uri) {
        HttpClientBuilder builder = HttpClientBuilder.create();

        // The scheme check ignores case, so HTTPS URIs get the same TLS setup.
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            builder.setSSLContext(_sslContext);

            if (_isInLocalDevelopmentMode) {
                builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
            }
        }

        return builder;
    }
}
