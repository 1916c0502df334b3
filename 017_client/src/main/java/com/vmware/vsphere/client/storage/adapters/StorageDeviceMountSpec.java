package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * One flag per LUN UUID. It is a primitive boolean, so an unset value reads as false.
 */
@Dto
public class StorageDeviceMountSpec {
   /* Required */ public String lunUuid;
   /* Required */ public boolean mount;
}
