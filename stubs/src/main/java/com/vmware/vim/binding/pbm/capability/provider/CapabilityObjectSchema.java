// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class CapabilityObjectSchema extends DataObject {
   public CapabilityObjectSchema.VendorInfo vendorInfo;
   public CapabilityObjectSchema.NamespaceInfo namespaceInfo;
   public LineOfServiceInfo lineOfService;
   public CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory;
   public static class NamespaceInfo extends DataObject {
      public String namespace;
      public String owner;
      public ExtendedElementDescription info;
   }
   public static class VendorInfo extends DataObject {
      public ExtendedElementDescription info;
   }
   public static class VendorNamespaceInfo extends DataObject {
      public CapabilityObjectSchema.VendorInfo vendorInfo;
      public CapabilityObjectSchema.NamespaceInfo namespaceInfo;
   }
   public static class VendorResourceTypeInfo extends DataObject {
      public CapabilityObjectSchema.VendorNamespaceInfo[] vendorNamespaceInfo;
   }
}
