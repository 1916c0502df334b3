package com.vmware.vsphere.client.provisioning.ovf;

import com.vmware.vcenter.ovf.OvfError;

import java.util.List;

/**
 * An OVF import session that entered its error state: the formatted message of its errors and the
 * errors themselves.
 */
public class OvfSessionError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final List<OvfError> _errors;

   public OvfSessionError(String message, List<OvfError> errors) {
      super(message);
      _errors = errors;
   }

   public List<OvfError> getErrors() {
      return _errors;
   }
}
