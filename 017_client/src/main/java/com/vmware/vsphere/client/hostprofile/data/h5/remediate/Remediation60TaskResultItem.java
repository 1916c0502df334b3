/*
 * Immutable holder for one host's remediation result, built once with a status text, the host
 * reference and any errors, then only read through getters.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Remediation60TaskResultItem {

   private final String _status;
   private final ManagedObjectReference _host;
   /**
    * Keeps the passed array itself, so later changes by the caller show through getErrors.
    */
   private final Exception[] _errors;

   public Remediation60TaskResultItem(final String status, final ManagedObjectReference host, final Exception[] errors) {
      _status = status;
      _host = host;
      _errors = errors;
   }

   public String getStatus() {
      return _status;
   }

   public ManagedObjectReference getHost() {
      return _host;
   }

   public Exception[] getErrors() {
      return _errors;
   }
}
