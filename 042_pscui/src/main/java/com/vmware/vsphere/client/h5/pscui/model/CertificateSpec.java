/*
 * Binds a JSON object with one property, such as {"certificate": "x"}, to a single string, which
 * stays null when the property is absent.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of one certificate (PEM text)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateSpec {
   private String certificate;

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
}
