/*
 * Narrows VM config option descriptors to those that support creation and, when the target
 * resource is a host, to those that list that host.
 */
package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VmOptionDescriptorFilter {

   public ConfigOptionDescriptor[] filterCreateSupported(
         ConfigOptionDescriptor[] unfilteredOptionDescriptors,
         ManagedObjectReference resource) {
      if (ArrayUtil.isNullOrEmpty(unfilteredOptionDescriptors)) {
        return unfilteredOptionDescriptors;
      }

      // Works on a mutable copy of the input, and each pass loops over a snapshot of the list so
      // entries can be removed while looping.
      ArrayList<ConfigOptionDescriptor> resultList = new ArrayList<ConfigOptionDescriptor>(
            Arrays.asList(unfilteredOptionDescriptors));

      // remove not supported for create
      for (final ConfigOptionDescriptor optionDescriptor : new ArrayList<ConfigOptionDescriptor>(
            resultList)) {
         if (!optionDescriptor.createSupported) {
            resultList.remove(optionDescriptor);
         }
      }

      // remove not supported for specific hosts
      if (ManagedObjectUtil.isOfType(resource, HostSystem.class)) {
         for (final ConfigOptionDescriptor optionDescriptor : new ArrayList<ConfigOptionDescriptor>(
               resultList)) {

            List<ManagedObjectReference> hostList = Arrays
                  .asList(optionDescriptor.getHost());

            // Example: for a host resource, a descriptor whose host array lacks that reference is
            // removed even if it supports creation; for any other resource type this check is
            // skipped.
            if (!hostList.contains(resource)) {
               resultList.remove(optionDescriptor);
            }
         }
      }

      return resultList.toArray(new ConfigOptionDescriptor[resultList
            .size()]);
   }
}
