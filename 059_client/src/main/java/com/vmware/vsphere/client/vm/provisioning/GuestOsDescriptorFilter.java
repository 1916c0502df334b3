package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Retains only the guest OS descriptors that are supported for create.
 */
public class GuestOsDescriptorFilter {

   /**
    * Filters the given guest OS descriptors to only retain those that are supported for
    * create.
    *
    * @param unfilteredGosDescriptors the guest OS descriptors to be filtered
    * @return the filtered collection of guest OS descriptors that are supported for
    *         create.
    */
   public static GuestOsDescriptor[] filterCreateSupported(
         GuestOsDescriptor[] unfilteredGosDescriptors) {
      // A null or empty array is returned unchanged, so a null input yields null rather than an
      // empty array.
      if (ArrayUtils.isEmpty(unfilteredGosDescriptors)) {
         return unfilteredGosDescriptors;
      }

      ArrayList<GuestOsDescriptor> resultList = new ArrayList<>();
      for (GuestOsDescriptor gosDescriptor : unfilteredGosDescriptors) {
         if (gosDescriptor.supportedForCreate) {
            resultList.add(gosDescriptor);
         }
      }

      // The result keeps input order and may be empty when no descriptor supports create.
      return resultList.toArray(new GuestOsDescriptor[resultList.size()]);
   }

}
