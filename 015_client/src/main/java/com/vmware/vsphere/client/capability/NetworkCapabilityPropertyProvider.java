package com.vmware.vsphere.client.capability;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider implementation for retrieving network capabilities.
 */
public class NetworkCapabilityPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(NetworkCapabilityPropertyProvider.class);

   private static final String DVS_VERSION_510 = "5.1.0";
   private static final String DVS_VERSION_550 = "5.5.0";
   private static final String HOST_VERSION_510 = "5.1.0";
   private static final String HOST_VERSION_550 = "5.5.0";
   private static final int MIN_PORTS_NUMBER = 8;
   private static final int MAX_PORTS_NUMBER = 4096;
   private static final String DVS_VERSION_PROPERTY =
         "summary.productInfo.version";
   private static final String HOST_VERSION_PROPERTY =
         "config.product.version";
   /** The Constant Property for getting the ipfix support of a VDS. */
   private static final String DVS_IPFIX_SUPPORTED =
         "capability.featuresSupported[@type='VMwareDVSFeatureCapability']"
         + ".ipfixSupported";
   /** The Constant Property for getting the ipfix capability of a VDS. */
   private static final String DVS_IPFIX_CAPABILITY =
         "capability.featuresSupported[@type='VMwareDVSFeatureCapability']"
         + ".ipfixCapability";

   private final DataService _dataService;
   private final FeatureStateService _featureStateService;

   public NetworkCapabilityPropertyProvider(
         DataService dataService, FeatureStateService featureStateService) {
      _dataService = dataService;
      _featureStateService = featureStateService;
   }

   @type(value="VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsCapability getDvsCapability(ManagedObjectReference dvsRef) throws Exception {
      DvsCapability dvsCapability = new DvsCapability();
      if (ManagedObjectUtil.isOfType(dvsRef, VmwareDistributedVirtualSwitch.class)) {
         String dvsVersion =
               (String)QueryUtil.getProperty(_dataService, dvsRef, DVS_VERSION_PROPERTY);

         // The versions are compared as plain strings, not numbers, and a version must be present.
         // With single-digit parts this matches numeric order: "5.1.2" counts as after 5.1, and
         // "5.5.0" is not before 5.5. "5.10.0" would sort below "5.5.0" because '1' < '5'.
         boolean isDvsVersionAfter51 = (DVS_VERSION_510.compareTo(dvsVersion) <= 0);
         boolean isDvsVersionBefore55 = (DVS_VERSION_550.compareTo(dvsVersion) > 0);

         // True only for versions in the range [5.1.0, 5.5.0).
         dvsCapability.defaultMaxNumPortsSupported = isDvsVersionAfter51 && isDvsVersionBefore55;
         // Auto-scale is reported for every VMware switch, but it is guaranteed on a port only
         // from 5.5.0 on.
         dvsCapability.dvsPortAutoScaleSupported = true;
         dvsCapability.zeroDefaultPriorityTagSupported = !isDvsVersionAfter51;
         dvsCapability.dvsPortAutoScaleGuaranteed = !isDvsVersionBefore55;
      } else {
         // A switch that is not a VMware switch gets fixed values, and its version is never
         // queried.
         dvsCapability.defaultMaxNumPortsSupported = false;
         dvsCapability.dvsPortAutoScaleSupported = false;
         dvsCapability.zeroDefaultPriorityTagSupported = true;
         dvsCapability.dvsPortAutoScaleGuaranteed = false;
      }

      return dvsCapability;
   }

   /**
    * Gets a {@link DvsIpfixCapability} object with the capabilities of the distributed
    * switch denoted by the {@code dvsRef}.
    *
    * @param dvsRef
    *            {@link ManagedObjectReference} of the VirtualDistributedSwitch to
    *            look up for its capabilities.
    * @return {@link DvsIpfixCapability} with the switch capabilities.
    */
   @type(value="VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsIpfixCapability getDvsIpfixCapability(ManagedObjectReference dvsRef) throws Exception {
      // A null reference returns null rather than an all-false object, so callers must handle both
      // results.
      if (dvsRef == null) {
         _logger.error("dvsRef is not specified.");
         return null;
      }

      DvsIpfixCapability capability = new DvsIpfixCapability();
      // We set the defaults to false and reset the values below
      // from the capability object returned from VDS
      capability.ipfixSupported = false;
      capability.ipfixV10Supported = false;
      capability.ipv6ForIpfixSupported = false;

      // retrieve properties from VmwareDistributedVirtualSwitch
      final String[] ipfixCapabilityProps = new String[] {
            DVS_IPFIX_SUPPORTED,
            DVS_IPFIX_CAPABILITY
      };
      // Both properties are read in one query, and the results are keyed by the switch reference.
      Map<Object, Map<String, Object>> rs =
            Util.propertyValuesToMap(
                  QueryUtil.getProperties(_dataService, dvsRef, ipfixCapabilityProps));

      // If the switch is missing from the result, the error is logged and the all-false defaults
      // are returned.
      if (rs != null && rs.containsKey(dvsRef)) {
         Map<String, Object> props = rs.get(dvsRef);

         if (props == null) {
            _logger.error("Could not retrieve ipfix capabilities of VDS " + dvsRef.toString());
            return capability;
         }

         Boolean ipfixSupported = (Boolean)(props.get(DVS_IPFIX_SUPPORTED));
         VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability =
               (VmwareDistributedVirtualSwitch.IpfixFeatureCapability)props.get(
                     DVS_IPFIX_CAPABILITY);
         // The capability object takes precedence over the flat ipfixSupported flag. V10 support
         // comes from observationDomainIdSupported. Boolean.TRUE.equals treats a null field as
         // false.
         if (ipfixCapability != null) {
            // when the VDS provides the ipfix capability object we take the values
            // from it. Otherwise just set ipfix supported to the supported property
            capability.ipfixSupported = Boolean.TRUE.equals(ipfixCapability.ipfixSupported);
            capability.ipfixV10Supported = Boolean.TRUE.equals(ipfixCapability
               .observationDomainIdSupported);
            capability.ipv6ForIpfixSupported = Boolean.TRUE.equals(ipfixCapability
               .ipv6ForIpfixSupported);
         } else if (ipfixSupported != null) {
            // Unboxing is guarded by the null check above.
            capability.ipfixSupported = ipfixSupported;
         }
      } else {
         _logger.error("Could not retrieve VDS " + dvsRef.toString());
      }

      return capability;
   }

   /**
    * Returns the network capabilities of a given host.
    *
    * @param hostRef The {@link ManagedObjectReference} of a Host.
    * @return the Host network capabilities.
    */
   @type(value="HostSystem")
   public HostNetworkCapability getHostNetworkCapability(ManagedObjectReference hostRef) throws Exception{
      // Null is returned when the host version cannot be read.
      HostNetworkCapability hostNetworkCapability = null;
      String hostVersion =
            (String)QueryUtil.getProperty(_dataService, hostRef, HOST_VERSION_PROPERTY);

      if (hostVersion != null) {
         hostNetworkCapability = new HostNetworkCapability();
         // This is the same string comparison as for switches. For example, "5.1.0" is after 5.1
         // but not after 5.5.
         boolean hostVersionAfter51 = (HOST_VERSION_510.compareTo(hostVersion) <= 0);
         boolean hostVersionAfter55 = (HOST_VERSION_550.compareTo(hostVersion) <= 0);
         // The port limits are always 8 to 4096, whatever the host version.
         hostNetworkCapability.vssMinPortLimit =
               MIN_PORTS_NUMBER;
         hostNetworkCapability.vssMaxPortLimit =
               MAX_PORTS_NUMBER;
         // VSS never supports the full port range. Changing VSS ports needs a reboot before 5.5,
         // and changing DVS ports needs one before 5.1.
         hostNetworkCapability.vssFullRangePortsSupported = false;
         hostNetworkCapability.vssPortChangeRebootRequired = !hostVersionAfter55;

         hostNetworkCapability.dvsMinPortLimit =
               MIN_PORTS_NUMBER;
         hostNetworkCapability.dvsMaxPortLimit =
               MAX_PORTS_NUMBER;
         hostNetworkCapability.dvsFullRangePortsSupported = hostVersionAfter51;
         hostNetworkCapability.dvsPortChangeRebootRequired = !hostVersionAfter51;
         hostNetworkCapability.proxySwitchAutoScaleSupported = hostVersionAfter55;

         hostNetworkCapability.vsanSupported = hostVersionAfter55;
      }

      return hostNetworkCapability;
   }

   /**
    * Indicates whether iSCSI NSX feature is available in vSphere Web Client.
    *
    * @return if iSCSI NSX feature is available in vSphere Web Client
    */
   @type(value="HostSystem")
   public boolean getFeatureIscsiNsxSupported(ManagedObjectReference hostRef) {
      // The result depends only on the global feature state, so it is the same for every host.
      return _featureStateService.isEnabled(Feature.iSCSI_NSX);
   }
}
