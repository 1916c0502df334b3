// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

/** The kinds of entries of a certificate store. */
public enum VecsEntryType {
   CERT_ENTRY_TYPE_PRIVATE_KEY, CERT_ENTRY_TYPE_TRUSTED_CERT
}
