package com.vmware.vise.vim.users;

/**
 * A domain of users and groups: whether it is a system domain or the local
 * operating system's.
 */
public class DomainSearchResult {
   public String domainName;
   public boolean isSystem;
   public boolean isLocal;

   public DomainSearchResult() {
   }

   public DomainSearchResult(String domainName) {
      this.domainName = domainName;
   }
}
