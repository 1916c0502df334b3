/*
 * Value object that Jackson binds from and to JSON for the post that starts support bundle
 * generation. NON_EMPTY leaves null or empty strings out when it serializes, and ignoreUnknown
 * lets incoming JSON carry extra properties without failing. The fields are public, so callers and
 * Jackson can use them directly, and the accessor pairs below read and write those same fields.
 */
package com.vmware.vsphere.client.h5.admin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Value object holding the data which will be posted to the server to trigger
 * support bundle generation
 */

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BundleDownloadSpec {
   /**
    * The reference, URL, password and UUID start as null, so NON_EMPTY omits them until they are
    * set.
    */
   public String vcReference;
   public String bundleUrl;
   public String encryptPassword;
   public String serviceUuid;
   @optional
   public String thumbprint;
   /**
    * Starts as "SHA-1", so this property is written out even when no thumbprint is set, unless it
    * is cleared to null or empty.
    */
   @optional
   public String thumbprintDigestAlgorithm = "SHA-1";

   private boolean vCenterLogsIncluded;



   /**
    * Each get/set pair works on the public field of the same meaning, so a write through either
    * route is seen by both.
    */
   public String getvcReferenceReference() {
      return vcReference;
   }

   public void setvcReferenceReference(String vcReference) {
      this.vcReference = vcReference;
   }

   public String getbundleUrl() {
      return bundleUrl;
   }

   public void setbundleUrl(String bundleUrl) {
      this.bundleUrl = bundleUrl;
   }

   public String getEncryptPassword() {
      return encryptPassword;
   }

   public void setEncryptPassword(String encryptPassword) {
      this.encryptPassword = encryptPassword;
   }

   public String geThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }

   public String geThumbprintDigestAlgorithm() {
      return thumbprintDigestAlgorithm;
   }

   public void setThumbprintDigestAlgorithm(String thumbprintDigestAlgorithm) {
      this.thumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
   }
}
