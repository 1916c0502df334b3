/*
 * Extends DatastoreCreateSpec with the binding resolution spec for an unresolved VMFS volume.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.UnresolvedVmfsResolutionSpec;

public class VmfsForceMountSpec extends DatastoreCreateSpec {
   public UnresolvedVmfsResolutionSpec vmfsDatastoreForceMountSpec;
}
