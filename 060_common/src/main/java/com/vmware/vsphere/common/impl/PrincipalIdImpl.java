/*
 * Value type naming a user or group by name and domain, built directly or copied field by field
 * from an SSO principal id. Equality and hash use both fields and tolerate nulls, so instances
 * work as map keys; toString gives domain\name, or only the name when the domain is null.
 */
package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user or group by name and domain; serializable, so that it can be kept in an activity's
 * state.
 */
public class PrincipalIdImpl implements PrincipalId, Serializable {

   private static final long serialVersionUID = 1L;

   private final String name;
   private final String domain;

   public PrincipalIdImpl(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public PrincipalIdImpl(com.vmware.vim.sso.PrincipalId principalId) {
      this(principalId.getName(), principalId.getDomain());
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDomain() {
      return domain;
   }

   @Override
   public boolean equals(Object o) {
      // Only another PrincipalIdImpl can be equal; a different PrincipalId implementation with the
      // same name and domain is not.
      return o instanceof PrincipalIdImpl && Objects.equals(name, ((PrincipalIdImpl) o).name)
            && Objects.equals(domain, ((PrincipalIdImpl) o).domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, domain);
   }

   @Override
   public String toString() {
      return domain == null ? name : domain + "\\" + name;
   }
}
