/*
 * Carries client certificate checking settings as JSON: an enable flag, CRL and OCSP switches, a
 * CRL fail-over switch and the two URLs. With ALWAYS inclusion every property is written out, so
 * an unset URL appears as null instead of being dropped. Unknown incoming properties are ignored.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * REST api representation of client certificate settings
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClientCertPolicySpec {
   /**
    * The four booleans default to false when the JSON omits them.
    */
   private boolean enabled;
   private boolean useInCertCRL;
   private boolean ocspEnabled;
   private boolean useCRLAsFailOver;
   /**
    * Both URLs are kept as plain strings, with no format check done here.
    */
   private String crlUrl;
   private String ocspUrl;

   public boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean getUseInCertCRL() {
      return useInCertCRL;
   }

   public void setUseInCertCRL(boolean useInCertCRL) {
      this.useInCertCRL = useInCertCRL;
   }

   public String getCrlUrl() {
      return crlUrl;
   }

   public void setCrlUrl(String crlUrl) {
      this.crlUrl = crlUrl;
   }

   public boolean getOcspEnabled() {
      return ocspEnabled;
   }

   public void setOcspEnabled(boolean ocspEnabled) {
      this.ocspEnabled = ocspEnabled;
   }

   public boolean getUseCRLAsFailOver() {
      return useCRLAsFailOver;
   }

   public void setUseCRLAsFailOver(boolean useCRLAsFailOver) {
      this.useCRLAsFailOver = useCRLAsFailOver;

   }

   public String getOcspUrl() {
      return ocspUrl;
   }

   public void setOcspUrl(String ocspUrl) {
      this.ocspUrl = ocspUrl;
   }
}
