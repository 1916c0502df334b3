// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

/** A logout request of a service provider to an identity provider. */
public class SloRequestSettings {
   private final String spAlias;
   private final String idpAlias;
   private final boolean isSigned;
   private final String subject;
   private final String nameIdFormat;
   private final String sessionIndex;
   private final String relayState;

   public SloRequestSettings(String spAlias, String idpAlias, boolean isSigned, String subject, String nameIdFormat,
         String sessionIndex, String relayState) {
      this.spAlias = spAlias;
      this.idpAlias = idpAlias;
      this.isSigned = isSigned;
      this.subject = subject;
      this.nameIdFormat = nameIdFormat;
      this.sessionIndex = sessionIndex;
      this.relayState = relayState;
   }

   public String getIdpAlias() {
      return idpAlias;
   }

   public String getSessionIndex() {
      return sessionIndex;
   }

   public String getRelayState() {
      return relayState;
   }
}
