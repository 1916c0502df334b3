// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** The fingerprint of a component's metadata, or the error met fetching it. */
public class FingerprintResult {
   private final String fingerprint;
   private final MetadataClientException error;

   public FingerprintResult(String fingerprint, MetadataClientException error) {
      this.fingerprint = fingerprint;
      this.error = error;
   }

   public String getFingerprint() {
      return fingerprint;
   }

   public MetadataClientException getError() {
      return error;
   }
}
