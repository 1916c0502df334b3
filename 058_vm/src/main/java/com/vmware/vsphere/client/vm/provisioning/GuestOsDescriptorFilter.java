/*
 * Filters guest OS descriptors down to those whose supportedForCreate flag is set, keeping their
 * input order.
 */
package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;

public class GuestOsDescriptorFilter {

   public static GuestOsDescriptor[] filterCreateSupported(
         GuestOsDescriptor[] unfilteredGosDescriptors) {
      // A null or empty array is handed back as is, so a null input returns null rather than an
      // empty array.
      if (ArrayUtil.isNullOrEmpty(unfilteredGosDescriptors)) {
         return unfilteredGosDescriptors;
      }

      ArrayList<GuestOsDescriptor> resultList = new ArrayList<GuestOsDescriptor>();
      for (final GuestOsDescriptor gosDescriptor : unfilteredGosDescriptors) {
         if (gosDescriptor.supportedForCreate) {
            resultList.add(gosDescriptor);
         }
      }

      return resultList.toArray(new GuestOsDescriptor[resultList.size()]);
   }
}
