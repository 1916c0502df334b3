/*
 * Lists the two operations on a content-library ISO: mount and unmount.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vise.core.model.data;

@data
public enum VmContentLibIsoOperationType {
   MountIso, UnMountIso;

}
