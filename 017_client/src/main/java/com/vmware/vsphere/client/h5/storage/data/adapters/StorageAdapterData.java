/*
 * Base transfer object for one storage adapter row, holding identity, type, status and counts of
 * targets, devices and paths. The iSCSI and RDMA subclasses add protocol-specific fields.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterType;

@Dto
public class StorageAdapterData {
   public String key;
   public String device;
   public StorageAdapterType type;
   public String status;
   public String model;
   public String identifier;
   public int numberOfTargets;
   public int numberOfDevices;
   public int numberOfPaths;
   public String storageProtocol;
}
