// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class VCLoginScriptExecutionRequest implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String runspaceId;
   private String samlToken;
   private String server;
   private Boolean allLinked;

   public String getRunspaceId() {
      return runspaceId;
   }

   public void setRunspaceId(String runspaceId) {
      this.runspaceId = runspaceId;
   }

   public String getSamlToken() {
      return samlToken;
   }

   public void setSamlToken(String samlToken) {
      this.samlToken = samlToken;
   }

   public String getServer() {
      return server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   public Boolean getAllLinked() {
      return allLinked;
   }

   public void setAllLinked(Boolean allLinked) {
      this.allLinked = allLinked;
   }
}
