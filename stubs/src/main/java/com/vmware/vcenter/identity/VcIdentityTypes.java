// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class VcIdentityTypes {

   /**
    * Compared by identity here; generated vAPI structures compare fields.
    */
   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String oauth2ResponseEndpoint;

      public String getOauth2ResponseEndpoint() {
         return oauth2ResponseEndpoint;
      }

      public void setOauth2ResponseEndpoint(String oauth2ResponseEndpoint) {
         this.oauth2ResponseEndpoint = oauth2ResponseEndpoint;
      }
   }
}
