/*
 * Serves two query properties by fetching models through the injected QueryBindingService and
 * handing them to DvsAddHostVmParser. For a distributed switch, it returns VM vNIC migration data
 * for the hosts listed in a DvsHostsSpec. For a virtual machine, it returns that VM's vNIC
 * settings, optionally narrowed to a single device key.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostMigrateVmData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddHostHostVmsModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostsSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmVnicSettingsData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.VmVnicSettingsQueryModel;

import java.util.Arrays;
import java.util.Collection;

public class DvsAddHostVmPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public DvsAddHostVmPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Host/VM models are fetched for the spec's host array, so hosts must not be null, because
    * Arrays.asList rejects a null array. The parser then sorts and filters these models.
    */
   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvsAddHost", property = "hostVmData")
   public DvsAddManageHostMigrateVmData getHostVmData(ManagedObjectReference dvsRef, DvsHostsSpec dvshostsSpec) {
      Collection<DvsAddHostHostVmsModel> hostVmsModels =
            _queryBindingService.prepare(DvsAddHostHostVmsModel.class).fetch(Arrays.asList(dvshostsSpec.hosts));

      return DvsAddHostVmParser.parseHostVms(hostVmsModels);
   }

   @ModelMetadata(type = { "VirtualMachine" }, propertyNamespace = "dvsAddHost", property = "vmVnicSettingsData")
   public Collection<VmVnicSettingsData> getVmVnicSettingsData(ManagedObjectReference vmRef, final Integer nicKey) {
      VmVnicSettingsQueryModel queryModel =
            (VmVnicSettingsQueryModel) _queryBindingService.prepare(VmVnicSettingsQueryModel.class).fetch(vmRef);

      Collection<VmVnicSettingsData> result = DvsAddHostVmParser.parseVmVnicsSettings(queryModel);

      if (nicKey != null) {
         result = Collections2.filter(result, new Predicate<VmVnicSettingsData>() {
            @Override
            public boolean apply(VmVnicSettingsData vmVnic) {
               return (vmVnic.key == nicKey.intValue());
            }
         });
      }

      return result;
   }
}
