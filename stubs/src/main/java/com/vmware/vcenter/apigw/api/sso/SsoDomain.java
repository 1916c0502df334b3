// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import java.io.Serializable;
import java.util.Objects;

/** An SSO domain, by id (e.g. {@code vsphere.local}). */
public class SsoDomain implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String id;

   public SsoDomain(String id) {
      this.id = Objects.requireNonNull(id);
   }

   public String getId() {
      return id;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SsoDomain && id.equals(((SsoDomain) o).id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return id;
   }
}
