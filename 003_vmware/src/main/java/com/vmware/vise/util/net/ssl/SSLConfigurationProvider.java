package com.vmware.vise.util.net.ssl;

/**
 * The settings of the server's outbound TLS connections.
 */
public interface SSLConfigurationProvider {
   /**
    * @return the digest algorithm of certificate thumbprints, e.g. "SHA-1"
    */
   String getCertificateThumbprintDigestAlgorithm();
}
