// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/** An entry of a certificate store. */
public class VecsEntry {
   public String alias;
   public Date date;
   public VecsEntryType entryType;
   public X509Certificate[] certificateChain;
   public X509CRL crl;
}
