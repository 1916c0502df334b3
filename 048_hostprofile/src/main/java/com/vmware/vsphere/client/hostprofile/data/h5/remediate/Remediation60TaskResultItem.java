/*
 * Records one host's outcome in a 6.0 remediation task: a status string, the host reference and
 * the errors raised. None of these can change, but the errors array is stored and returned as
 * given, not copied.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Remediation60TaskResultItem {
   private final String _status;
   private final ManagedObjectReference _host;
   private final Exception[] _errors;

   public Remediation60TaskResultItem(String status, ManagedObjectReference host, Exception[] errors) {
      this._status = status;
      this._host = host;
      this._errors = errors;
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
