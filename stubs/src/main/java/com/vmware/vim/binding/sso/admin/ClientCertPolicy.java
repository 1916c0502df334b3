// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class ClientCertPolicy extends DataObject {
   public boolean enabled;
   public boolean ocspEnabled;
   public boolean useCRLAsFailOver;
   public boolean useInCertCRL;
   public String ocspUrl;
   public String crlUrl;
   public String[] oids;
   public String[] trustedCAs;
   public boolean isEnabled() {
      return enabled;
   }
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
   public boolean isOcspEnabled() {
      return ocspEnabled;
   }
   public void setOcspEnabled(boolean ocspEnabled) {
      this.ocspEnabled = ocspEnabled;
   }
   public boolean isUseCRLAsFailOver() {
      return useCRLAsFailOver;
   }
   public void setUseCRLAsFailOver(boolean useCRLAsFailOver) {
      this.useCRLAsFailOver = useCRLAsFailOver;
   }
   public boolean isUseInCertCRL() {
      return useInCertCRL;
   }
   public void setUseInCertCRL(boolean useInCertCRL) {
      this.useInCertCRL = useInCertCRL;
   }
   public String getOcspUrl() {
      return ocspUrl;
   }
   public void setOcspUrl(String ocspUrl) {
      this.ocspUrl = ocspUrl;
   }
   public String getCrlUrl() {
      return crlUrl;
   }
   public void setCrlUrl(String crlUrl) {
      this.crlUrl = crlUrl;
   }
   public String[] getOids() {
      return oids;
   }
   public void setOids(String[] oids) {
      this.oids = oids;
   }
   public String[] getTrustedCAs() {
      return trustedCAs;
   }
   public void setTrustedCAs(String[] trustedCAs) {
      this.trustedCAs = trustedCAs;
   }
}
