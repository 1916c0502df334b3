// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** A service provider (this web client) as its metadata describes it. */
public class SPConfiguration {
   private final String alias;
   private final String entityID;
   private final boolean authnRequestsSigned;
   private final PrivateKey signingPrivateKey;
   private final X509Certificate signingCertificate;
   private final String signatureAlgorithm;
   private final List<String> nameIDFormats;
   private final List<AssertionConsumerService> assertionConsumerServices;
   private final List<SingleLogoutService> singleLogoutServices;

   public SPConfiguration(String alias, String entityID, boolean authnRequestsSigned, PrivateKey signingPrivateKey,
         X509Certificate signingCertificate, String signatureAlgorithm, List<String> nameIDFormats,
         List<AssertionConsumerService> assertionConsumerServices, List<SingleLogoutService> singleLogoutServices) {
      this.alias = alias;
      this.entityID = entityID;
      this.authnRequestsSigned = authnRequestsSigned;
      this.signingPrivateKey = signingPrivateKey;
      this.signingCertificate = signingCertificate;
      this.signatureAlgorithm = signatureAlgorithm;
      this.nameIDFormats = nameIDFormats;
      this.assertionConsumerServices = assertionConsumerServices;
      this.singleLogoutServices = singleLogoutServices;
   }

   public String getAlias() {
      return alias;
   }

   public String getEntityID() {
      return entityID;
   }

   public boolean isAuthnRequestsSigned() {
      return authnRequestsSigned;
   }

   public X509Certificate getSigningCertificate() {
      return signingCertificate;
   }

   public List<String> getNameIDFormats() {
      return nameIDFormats;
   }

   public List<AssertionConsumerService> getAssertionConsumerServices() {
      return assertionConsumerServices;
   }

   public List<SingleLogoutService> getSingleLogoutServices() {
      return singleLogoutServices;
   }
}
