package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Filters out unsupported VirtualMachine ConfigOptionDescriptors generated for given entity.
 */
public class VmOptionDescriptorFilter {

   /**
    * Filters the given option descriptors for create support and
    * optional target host.
    *
    * @param unfilteredOptionDescriptors the option descriptors to be filtered
    * @param resource to filter against (if host)
    *
    * @return the filtered collection of option descriptors
    */
   public ConfigOptionDescriptor[] filterCreateSupported(ConfigOptionDescriptor[] unfilteredOptionDescriptors,
         ManagedObjectReference resource) {
      // A null or empty array is returned unchanged, so a null input yields null rather than an
      // empty array.
      if (ArrayUtils.isEmpty(unfilteredOptionDescriptors)) {
         return unfilteredOptionDescriptors;
      }

      List<ConfigOptionDescriptor> resultList =
            new ArrayList<ConfigOptionDescriptor>(Arrays.asList(unfilteredOptionDescriptors));

      // Iterating over a copy lets resultList shrink during the loop without a
      // ConcurrentModificationException.
      for (ConfigOptionDescriptor optionDescriptor : new ArrayList<ConfigOptionDescriptor> (resultList)) {
         if (!optionDescriptor.createSupported) {
            resultList.remove(optionDescriptor);
         }
      }

      // The host check runs only when resource is a HostSystem; for any other type only
      // createSupported decides.
      if (ManagedObjectUtil.isOfType(resource, HostSystem.class)) {
         for (ConfigOptionDescriptor optionDescriptor : new ArrayList<ConfigOptionDescriptor> (resultList)) {
            // A descriptor is kept only if its host list contains a reference equal to this host.
            List<ManagedObjectReference> hostList = Arrays.asList(optionDescriptor.getHost());
            if (!hostList.contains(resource)) {
               resultList.remove(optionDescriptor);
            }
         }
      }

      return resultList.toArray(new ConfigOptionDescriptor[resultList.size()]);
   }

}
