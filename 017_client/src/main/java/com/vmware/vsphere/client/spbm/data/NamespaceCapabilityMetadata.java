/*
 * Pairs an array of capability metadata with namespace, vendor and line-of-service info objects
 * taken from the PBM capability schema types.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NamespaceCapabilityMetadata {
   public CapabilityMetadata[] capabilityMetadata;
   public CapabilityObjectSchema.NamespaceInfo namespaceInfo;
   public CapabilityObjectSchema.VendorInfo vendorInfo;
   public LineOfServiceInfo lineOfServiceInfo;
}
