/*
 * Immutable value for one server: a hostname plus a flag saying whether it is a domain controller.
 * Equality and hash code both use both fields, so two instances for the same host with different
 * flags are distinct keys, and the hash is computed on first use and then cached.
 */
package com.vmware.vsphere.client.cm.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents information about a single vCenter server.
 */
public final class InternalServerInfo {
   private final boolean _isDomainController;
   private final String _hostname;

    // Lazily computed hash code; -1 means not computed yet.
    private int _cachedHashCode = -1;

   public InternalServerInfo(String hostname, boolean isDomainController) {
      // Checked only when assertions are enabled; otherwise a null or empty hostname is stored as
      // given.
      assert StringUtils.isNotEmpty(hostname);
      _hostname = hostname;
      _isDomainController = isDomainController;
   }

   public String getHostname() {
      return _hostname;
   }

   public boolean isDomainController() {
      return _isDomainController;
   }

   @Override
    public int hashCode() {
       // If the computed hash happens to equal -1 it is simply recomputed on each call, always
       // giving the same value.
       if (_cachedHashCode == -1) {
          int result = 17;
          result = 31 * result + Objects.hashCode(_hostname);
          result = 31 * result + Objects.hashCode(_isDomainController);
          _cachedHashCode = result;
       }
       return _cachedHashCode;
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj) {
          return true;
       }
       if (obj == null) {
          return false;
       }
       // Exact class match; the class is final, so this behaves like an instanceof check that also
       // rejects null.
       if (getClass() != obj.getClass()) {
          return false;
       }
       InternalServerInfo other = (InternalServerInfo) obj;
       return Objects.equals(getHostname(), other.getHostname()) &&
               Objects.equals(isDomainController(), other.isDomainController());
    }
}
