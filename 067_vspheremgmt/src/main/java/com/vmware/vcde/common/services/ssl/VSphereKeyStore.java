package com.vmware.vcde.common.services.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

/**
 * The certificates the service trusts when it connects to the manager and its services; handed
 * in by the service that uses the libraries.
 */
public interface VSphereKeyStore {

   /** @return the trusted certificates, or null before they are loaded */
   KeyStore getTrustStore();

   /** @return the check of a server's thumbprint */
   ThumbprintVerifier getThumbprintVerifier();
}
