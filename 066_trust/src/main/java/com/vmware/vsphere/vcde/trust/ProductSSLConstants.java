/*
 * Holds shared TLS settings as static constants: a single protocol name and a list of cipher suite
 * names, which hold both 256-bit and 128-bit AES suites.
 */
package com.vmware.vsphere.vcde.trust;

/**
 * SSL constants expected by VMware
 */
public class ProductSSLConstants {
   /**
    * Uses the standard JSSE name for TLS 1.2, so only that one protocol version is named here.
    */
   public static final String SSL_PROTOCOL = "TLSv1.2";
  //CBC cipher suites only.
   
   public static final String[] APPROVED_CIPHER_SUITES = new String[]{
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 
    "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 
    "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 
    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 
    "TLS_DH_RSA_WITH_AES_256_CBC_SHA", 
    "TLS_DH_DSS_WITH_AES_256_CBC_SHA", 
    "TLS_RSA_WITH_AES_256_CBC_SHA",
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 
    "TLS_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 
        "TLS_DH_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_DH_DSS_WITH_AES_128_CBC_SHA"
    };
}
