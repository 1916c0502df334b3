// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class TrustedCertificatesTypes {

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String certText;

      public String getCertText() {
         return certText;
      }

      public void setCertText(String certText) {
         this.certText = certText;
      }
   }
}
