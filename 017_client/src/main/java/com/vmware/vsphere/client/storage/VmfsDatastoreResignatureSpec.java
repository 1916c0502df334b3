/*
 * Extends DatastoreCreateSpec with the binding spec for resignaturing an unresolved VMFS volume.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.UnresolvedVmfsResignatureSpec;

public class VmfsDatastoreResignatureSpec extends DatastoreCreateSpec {
   public UnresolvedVmfsResignatureSpec vmfsDatastoreResignatureSpec;
}
