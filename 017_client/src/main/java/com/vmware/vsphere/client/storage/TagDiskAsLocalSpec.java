/*
 * Dto pairing an array of disk UUIDs with a single local flag.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class TagDiskAsLocalSpec {
   /* Required */ public String[] diskUUID;
   /* Required */ public boolean isLocal;
}
