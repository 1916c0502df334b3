/*
 * Holds the logon banner's title, its content and two flags for the REST API, with unknown
 * incoming properties ignored.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * REST api representation of logon banner settings
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class LogonBannerSpec {
   /**
    * NON_EMPTY inclusion drops a null or empty title or content from the written JSON.
    */
   private String logonBannerTitle;
   private String logonBannerContent;
   /**
    * Both flags default to false when the JSON leaves them out; Jackson names them after their
    * getters, as logonBannerStatus and logonBannerCheckboxFlag.
    */
   private boolean logonBannerStatus;
   private boolean logonBannerCheckboxFlag;

   public String getLogonBannerTitle() {
      return logonBannerTitle;
   }

   public void setLogonBannerTitle(String logonBannerTitle) {
      this.logonBannerTitle = logonBannerTitle;
   }

   public String getLogonBannerContent() {
      return logonBannerContent;
   }

   public void setLogonBannerContent(String logonBannerContent) {
      this.logonBannerContent = logonBannerContent;
   }

   public boolean getLogonBannerStatus() {
      return logonBannerStatus;
   }

   public void setLogonBannerStatus(boolean logonBannerStatus) {
      this.logonBannerStatus = logonBannerStatus;
   }

   public boolean getLogonBannerCheckboxFlag() {
      return logonBannerCheckboxFlag;
   }

   public void setLogonBannerCheckboxFlag(boolean logonBannerCheckboxFlag) {
      this.logonBannerCheckboxFlag = logonBannerCheckboxFlag;
   }
}
