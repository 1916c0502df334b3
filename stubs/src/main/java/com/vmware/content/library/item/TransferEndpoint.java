// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import java.io.Serializable;
import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/** An endpoint a file is transferred from or to. */
public class TransferEndpoint implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private URI uri;
   private String sslCertificateThumbprint;

   public URI getUri() {
      return uri;
   }

   public void setUri(URI uri) {
      this.uri = uri;
   }

   public String getSslCertificateThumbprint() {
      return sslCertificateThumbprint;
   }

   public void setSslCertificateThumbprint(String sslCertificateThumbprint) {
      this.sslCertificateThumbprint = sslCertificateThumbprint;
   }
}
