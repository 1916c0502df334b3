/*
 * Carries one storage device's identity, capacity, state, location and feature flags as a flat
 * object for the client, with its datastore attached as a nested item.
 */
package com.vmware.vsphere.client.h5.storage.data.devices;

import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreItem;

@Dto
public class StorageDeviceItemData {

   public String name;

   public String identifier;

   public int lunNumber;

   public String lunUuid;

   public String type;

   public long capacity;

   public boolean isScsiDisk;

   /**
    * Reuses the vSphere ScsiLun state enum directly instead of a display string.
    */
   public ScsiLun.State operationalState;

   public String hardwareAcceleration;

   public boolean isFlash;

   public String adapter;

   public String transport;

   public String ownerPlugin;

   /**
    * An array, so a device can report several location strings.
    */
   public String[] physicalLocation;

   public String devicePath;

   public String sectorFormat;

   public boolean isRenameSupported;

   public DatastoreItem datastoreItem;

   public boolean isLocal;

   /**
    * These boxed Booleans can stay null when the value is unknown, unlike the primitive flags,
    * which default to false.
    */
   public Boolean perenniallyReserved;

   public Boolean protocolEndpoint;

   public String applicationProtocol;

   public Boolean isDispersed;

   public String subnqn;
}
