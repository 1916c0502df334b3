// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso;

import java.io.Serializable;
import java.util.Objects;

/** A user or group of an SSO domain. */
public class PrincipalId implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof PrincipalId && Objects.equals(name, ((PrincipalId) o).name)
            && Objects.equals(domain, ((PrincipalId) o).domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, domain);
   }

   /** {@code name@domain} */
   @Override
   public String toString() {
      return domain == null ? name : name + "@" + domain;
   }
}
