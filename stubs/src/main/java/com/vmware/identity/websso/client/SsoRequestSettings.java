// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A login request of a service provider to an identity provider. */
public class SsoRequestSettings {
   private final String spAlias;
   private final String idpAlias;
   private boolean isSigned;
   private String relayState;
   private boolean isRenewable;
   private boolean isDelegable;
   private Map<String, List<String>> extraQueryParams = Collections.emptyMap();

   public SsoRequestSettings(String spAlias, String idpAlias) {
      this.spAlias = spAlias;
      this.idpAlias = idpAlias;
   }

   public String getSpAlias() {
      return spAlias;
   }

   public String getIdpAlias() {
      return idpAlias;
   }

   public void setIsSigned(boolean isSigned) {
      this.isSigned = isSigned;
   }

   public String getRelayState() {
      return relayState;
   }

   public void setRelayState(String relayState) {
      this.relayState = relayState;
   }

   public void setIsRenewable(boolean isRenewable) {
      this.isRenewable = isRenewable;
   }

   public void setIsDelegable(boolean isDelegable) {
      this.isDelegable = isDelegable;
   }

   public Map<String, List<String>> getExtraQueryParams() {
      return extraQueryParams;
   }

   public void setExtraQueryParams(Map<String, List<String>> extraQueryParams) {
      this.extraQueryParams = extraQueryParams;
   }
}
