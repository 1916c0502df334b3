/*
 * Carries a single boolean flag, which is false unless the caller sets it.
 */
package com.vmware.vsphere.client.spbm.spec;

public class CheckProfileComplianceSpec {
   public boolean includeUpdatedComplianceData;
}
