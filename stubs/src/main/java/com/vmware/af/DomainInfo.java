// Stands in for the maker's library: only what this project calls.
package com.vmware.af;

/** The Active Directory domain a node is joined to (none: null name). */
public class DomainInfo {
   public String domainName;

   public DomainInfo(String domainName) {
      this.domainName = domainName;
   }

   public String getDomainName() {
      return domainName;
   }
}
