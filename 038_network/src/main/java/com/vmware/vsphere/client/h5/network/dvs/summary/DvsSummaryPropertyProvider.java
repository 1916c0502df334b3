/*
 * Answers two properties in the "dvs" namespace for distributed switches: a summary of feature
 * support for the summary portlet, and the list of member hosts that are out of sync. Each answer
 * starts with one fetch through the query binding service, which is obtained once in the
 * constructor and shared by both methods. The feature summary turns nested, partly nullable
 * capability objects into plain flags. Every flag computed here is false when a capability object
 * or its Boolean value is null. The host list is shaped by the host list item helper, which
 * receives the fetched member models and runtime infos.
 */
package com.vmware.vsphere.client.h5.network.dvs.summary;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvs.api.host.DvsHostsData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.HostListItemHelper;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.DvsMemberHostsModel;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsFeaturesPortletData;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsFeaturesQueryBinding;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.Validate;

/**
 * Provide DvsFeaturesPortletData for DvsFeatureCapabilities portlet inside DVS
 * Summary tab, and the out of sync hosts data of a DVS.
 */
public class DvsSummaryPropertyProvider implements PropertyProviderBean {
   private final QueryBindingService _queryBindingService;
   private final HostListItemHelper _hostListItemHelper;

   public DvsSummaryPropertyProvider(final QueryBindingServiceFactory queryBindingServiceFactory, HostListItemHelper hostListItemHelper) {
      // The binding service is taken from the factory once and reused for every fetch in this
      // provider.
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _hostListItemHelper = hostListItemHelper;
   }

   /**
    * Registered for both switch types. Returns null when the fetch yields no data for the
    * reference; otherwise a new portlet object filled from that one fetch.
    */
   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvs", property = "featuresPortletData")
   public DvsFeaturesPortletData getFeaturesPortletData(
         ManagedObjectReference dvsMor) {
      DvsFeaturesQueryBinding featuresData = _queryBindingService.prepare(DvsFeaturesQueryBinding.class).fetch(dvsMor);
      if (featuresData == null)
         return null;

      DvsFeaturesPortletData portletData = new DvsFeaturesPortletData();

      // The version values are copied unchanged, whether or not a feature capability is present.
      portletData.lacpApiVersion = featuresData.lacpApiVersion;
      portletData.networkResourceManagementVersion = featuresData.networkResourceManagementVersion;
      portletData.networkOffloadSpecId = featuresData.networkOffloadSpecId;
      // When featureCapability is null, none of the support flags below are assigned, so they keep
      // whatever defaults the portlet object starts with.
      if (featuresData.featureCapability != null) {
         // NIOC counts as supported only if the resource management capability exists and reports
         // true.
         portletData.niocSupported = featuresData.featureCapability.networkResourceManagementCapability != null &&
                                     featuresData.featureCapability.networkResourceManagementCapability.networkResourceManagementSupported;
         // This subtype check decides whether the VMware-specific flags below are filled at all. A
         // generic switch capability leaves them unassigned.
         portletData.isVmwareDvs = featuresData.featureCapability instanceof VmwareDistributedVirtualSwitch.FeatureCapability;
         // Assume that enabledFeatures driven flags will be true only for "VmwareDistributedVirtualSwitch" instances.
         if (portletData.isVmwareDvs) {
            VmwareDistributedVirtualSwitch.FeatureCapability vmwareFeatureCapability  =
                  (VmwareDistributedVirtualSwitch.FeatureCapability)featuresData.featureCapability;
            // If one of the features is null here we assume that it is not
            // supported.
            portletData.ipfixSupported = (vmwareFeatureCapability.ipfixSupported != null) &&
                                          vmwareFeatureCapability.ipfixSupported;
            // The fields are Boolean wrappers, so each null check comes before unboxing; without
            // it a missing value would throw a NullPointerException instead of reading as false.
            portletData.lldpSupported = (vmwareFeatureCapability.lldpSupported != null) &&
                                         vmwareFeatureCapability.lldpSupported;
            portletData.multicastSnoopingSupported = (vmwareFeatureCapability.multicastSnoopingSupported != null) &&
                                                      vmwareFeatureCapability.multicastSnoopingSupported;
            portletData.vspanSupported = (vmwareFeatureCapability.vspanSupported != null) &&
                                          vmwareFeatureCapability.vspanSupported;
            // Nested capabilities need both the container and its Boolean checked. For example, a
            // present lacpCapability whose lacpSupported is null gives false.
            portletData.lacpSupported = vmwareFeatureCapability.lacpCapability != null &&
                                        vmwareFeatureCapability.lacpCapability.lacpSupported != null &&
                                        vmwareFeatureCapability.lacpCapability.lacpSupported;
            // Fast mode is evaluated on its own, so it does not depend on the lacpSupported result
            // above.
            portletData.isLacpFastModeSupported = vmwareFeatureCapability.lacpCapability != null &&
                                                  vmwareFeatureCapability.lacpCapability.lacpFastModeSupported != null &&
                                                  vmwareFeatureCapability.lacpCapability.lacpFastModeSupported;
            // DPU network offload follows the same two-level null rule as LACP.
            portletData.isNetworkOffloadSupported = vmwareFeatureCapability.dpuCapability != null &&
                                                    vmwareFeatureCapability.dpuCapability.networkOffloadSupported != null &&
                                                    vmwareFeatureCapability.dpuCapability.networkOffloadSupported;
            // instanceof is also false for null, so the health check flag is only set when the
            // VMware health check subtype is present. It is then true if either the teaming check
            // or the VLAN/MTU check is supported.
            if (vmwareFeatureCapability.healthCheckCapability instanceof VmwareDistributedVirtualSwitch.VmwareHealthCheckFeatureCapability) {
               VmwareDistributedVirtualSwitch.VmwareHealthCheckFeatureCapability healthCheckCapability  =
                     (VmwareDistributedVirtualSwitch.VmwareHealthCheckFeatureCapability)vmwareFeatureCapability.healthCheckCapability;
               portletData.healthCheckSupported = healthCheckCapability.teamingSupported || healthCheckCapability.vlanMtuSupported;
            }
         }
      }

      return portletData;
   }

   /**
    * A null reference is rejected by Validate with an IllegalArgumentException. Otherwise the
    * result is never null, and dvsHosts is an empty list when the switch reports no member models.
    */
   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvs", property = "dvsOutOfSyncHostsData")
   public DvsHostsData getDvsOutOfSyncHostsData(ManagedObjectReference dvsRef) throws Exception {
      Validate.notNull(dvsRef);
      DvsHostsData dvsHostsData = new DvsHostsData();
      // Member host models and their runtime infos arrive together in this one fetch.
      DvsMemberHostsModel dvsMemberHostsModel = _queryBindingService.prepare(DvsMemberHostsModel.class).fetch(dvsRef);
      if (dvsMemberHostsModel.dvsHostMemberModels != null) {
         // The array is wrapped as a list and passed with the runtime infos; the helper decides
         // which hosts count as out of sync.
         dvsHostsData.dvsHosts = _hostListItemHelper.createOutOfSyncHostListItems(Arrays.asList(dvsMemberHostsModel.dvsHostMemberModels),
                 dvsMemberHostsModel.hostMemberRuntimeInfos);
      } else {
         // An empty list rather than null, so callers can iterate without a null check.
         dvsHostsData.dvsHosts = new ArrayList<>();
      }

      return dvsHostsData;
   }
}
