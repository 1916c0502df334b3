/*
 * Builds the guest OS choices for creating a VM in a ResourcePool or VirtualApp. The query service
 * is fetched once in the constructor. Two lookups through it find the owning compute resource and
 * then that resource's environment browser. The environment browser is asked for a config option
 * using the caller's key and host. Only descriptors supported for create are kept, and the default
 * index is remapped into that filtered list.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.data.GuestOsDescriptorData;
import com.vmware.vsphere.client.h5.vm.data.VmConfigOptionSpec;
import com.vmware.vsphere.client.h5.vm.model.provisioning.GuestOsVersionParams;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class VmGuestOsVersionsPropertyProvider implements PropertyProviderBean {
   // Query Service properties
   private static final String OWNER_PROP = "owner";
   private static final String ENV_BROWSER_PROP = "environmentBrowser";

   private QueryService _queryService;

   public VmGuestOsVersionsPropertyProvider(QueryServiceFactory queryServiceFactory) {
      this._queryService = queryServiceFactory.getQueryService();
   }

   @type("ResourcePool,VirtualApp")
   public VmConfigOptionSpec getVmConfigOptionByPool(
         ManagedObjectReference objRef,
         GuestOsVersionParams params) throws Exception {

      // Get the Compute Resource that is owner of the ResourcePool or VirtualApp
      ResultSet res = _queryService.select(OWNER_PROP).from(objRef.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, objRef)).fetch();
      ManagedObjectReference crRef = (ManagedObjectReference) res.getItems().get(0)
            .get(OWNER_PROP);

      // Get Environment Browser of the Compute Resource
      res = _queryService.select(ENV_BROWSER_PROP)
            .from(crRef.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, crRef)).fetch();
      ManagedObjectReference envBrowserRef = (ManagedObjectReference) res
            .getItems().get(0).get(ENV_BROWSER_PROP);

      // Get Config option
      EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(envBrowserRef);
      ConfigOption configOption = envBrowser.queryConfigOption(params.key, params.host);

      // Get VM Config Option Spec
      VmConfigOptionSpec vmConfigOptionSpec = new VmConfigOptionSpec();
      // When the config option has no descriptors, the spec is returned with guestOSDescriptor and
      // guestOSDefaultIndex unset.
      if (!ArrayUtils.isEmpty(configOption.getGuestOSDescriptor())) {
         ArrayList<GuestOsDescriptorData> supportedForCreateDescs =
               new ArrayList<GuestOsDescriptorData>();
         // Starting at -1 and incrementing first keeps index equal to the position in the
         // unfiltered array, which is what guestOSDefaultIndex refers to. Example: descriptors [A
         // not creatable, B, C] with default 2 give filtered [B, C] and default 1. If the default
         // descriptor is not creatable, no default index is set.
         int index = -1;
         for (GuestOsDescriptor gosDesc : configOption.getGuestOSDescriptor()) {
            index ++;
            boolean isDefaultGosDescriptor = index == configOption.guestOSDefaultIndex;
            if (gosDesc.getSupportedForCreate()) {
               supportedForCreateDescs.add(new GuestOsDescriptorData(gosDesc));
               if (isDefaultGosDescriptor) {
                  vmConfigOptionSpec.guestOSDefaultIndex = supportedForCreateDescs.size() - 1;
               }
            }
         }
         vmConfigOptionSpec.guestOSDescriptor = supportedForCreateDescs
               .toArray(new GuestOsDescriptorData[] {});
      }
      return vmConfigOptionSpec;
   }
}
