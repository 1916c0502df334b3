package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vise.core.model.data;

/**
 * This data objects represents the meta data of a capabilities namespace
 */
@data
public class NamespaceCapabilityMetadata extends DataObjectImpl {
   /**
    * Auto Generated serialVersioUID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Vendor and namespace info identify the namespace, and capabilityMetadata lists its
    * capabilities. None are initialized.
    */
   public CapabilityObjectSchema.VendorInfo vendorInfo;

   public CapabilityObjectSchema.NamespaceInfo namespaceInfo;

   public CapabilityMetadata[] capabilityMetadata;
}
