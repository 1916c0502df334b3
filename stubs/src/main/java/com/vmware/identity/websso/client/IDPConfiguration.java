// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.security.cert.X509Certificate;
import java.util.List;

/** An identity provider as its metadata describes it. */
public class IDPConfiguration {
   private String alias;
   private final String entityID;
   private final X509Certificate signingCertificate;
   private final List<String> nameIDFormats;
   private final List<SingleSignOnService> singleSignOnServices;
   private final List<SingleLogoutService> singleLogoutServices;
   private int clockTolerance;

   public IDPConfiguration(String alias, String entityID, X509Certificate signingCertificate,
         List<String> nameIDFormats, List<SingleSignOnService> singleSignOnServices,
         List<SingleLogoutService> singleLogoutServices) {
      this.alias = alias;
      this.entityID = entityID;
      this.signingCertificate = signingCertificate;
      this.nameIDFormats = nameIDFormats;
      this.singleSignOnServices = singleSignOnServices;
      this.singleLogoutServices = singleLogoutServices;
   }

   public String getAlias() {
      return alias;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   public String getEntityID() {
      return entityID;
   }

   public X509Certificate getSigningCertificate() {
      return signingCertificate;
   }

   public List<String> getNameIDFormats() {
      return nameIDFormats;
   }

   public List<SingleSignOnService> getSingleSignOnServices() {
      return singleSignOnServices;
   }

   public List<SingleLogoutService> getSingleLogoutServices() {
      return singleLogoutServices;
   }

   /** Seconds. */
   public int getClockTolerance() {
      return clockTolerance;
   }

   public void setClockTolerance(int clockTolerance) {
      this.clockTolerance = clockTolerance;
   }
}
