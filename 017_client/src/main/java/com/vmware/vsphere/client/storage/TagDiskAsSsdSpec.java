/*
 * Dto pairing an array of disk UUIDs with a single SSD flag.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class TagDiskAsSsdSpec {
   /* Required */ public String[] diskUUID;
   /* Required */ public boolean isSSD;
}
