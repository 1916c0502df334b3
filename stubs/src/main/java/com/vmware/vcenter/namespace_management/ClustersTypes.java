// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.namespace_management;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ClustersTypes {

   /**
    * Compared by identity here, while generated vAPI structures compare their fields.
    */
   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String tlsManagementEndpointCertificate;

      public String getTlsManagementEndpointCertificate() {
         return tlsManagementEndpointCertificate;
      }

      public void setTlsManagementEndpointCertificate(String tlsManagementEndpointCertificate) {
         this.tlsManagementEndpointCertificate = tlsManagementEndpointCertificate;
      }
   }
}
