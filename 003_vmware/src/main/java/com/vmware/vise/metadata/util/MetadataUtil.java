package com.vmware.vise.metadata.util;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.metadata.Descriptor;
import com.vmware.vise.metadata.PropertyDescriptor;

/**
 * Helpers for serving metadata descriptors as data.
 */
public final class MetadataUtil {

   private MetadataUtil() {
   }

   /**
    * @return the reference of a descriptor as a data object: a default-scheme URI whose type is
    *         the descriptor's class name and whose id is its name (after the owning type's name
    *         for properties)
    */
   public static Object toProviderRef(Descriptor descriptor) {
      String type = descriptor.getClass().getSimpleName();
      if (descriptor instanceof PropertyDescriptor) {
         return DefaultUriSchemeUtil.createUri(type, new String[] {
               ((PropertyDescriptor) descriptor).providerName, descriptor.name });
      }
      return DefaultUriSchemeUtil.createUri(type, descriptor.name);
   }
}
