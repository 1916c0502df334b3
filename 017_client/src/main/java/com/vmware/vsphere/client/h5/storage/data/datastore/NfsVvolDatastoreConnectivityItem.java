/*
 * Adds NFS/vVol access mode, Kerberos authentication, vmknic binding support and vmknic name to
 * the per-host connectivity item.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NfsVvolDatastoreConnectivityItem extends DatastoreConnectivityItem {
   public String accessMode;
   public String kerberosAuthentication;
   public Boolean isVmknicBindingSupported;
   public String vmknicName;
}
