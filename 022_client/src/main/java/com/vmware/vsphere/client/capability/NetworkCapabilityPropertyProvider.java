/*
 * Computes capability objects for distributed switches and hosts from properties read through the
 * data service. Each public method is bound by its @type annotation to one or more object types
 * and receives a managed object reference. It reads a version string or capability properties and
 * derives boolean flags from them. Version checks compare whole version strings character by
 * character with String.compareTo against fixed release strings, so no numeric parsing takes
 * place.
 */
package com.vmware.vsphere.client.capability;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.modules.api.network.DvsCapability;
import com.vmware.vsphere.client.modules.api.network.DvsIpfixCapability;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides computed network capability properties for distributed
 * virtual switches and hosts.
 */
public class NetworkCapabilityPropertyProvider
      implements PropertyProviderBean {

   static final private Log _logger = LogFactory
         .getLog(NetworkCapabilityPropertyProvider.class);

   // version number for 5.1
   private static final String DVS_VERSION_510 = "5.1.0";

   // Version for 5.5
   private static final String DVS_VERSION_550 = "5.5.0";
   private static final String HOST_VERSION_510 = "5.1.0";
   private static final String HOST_VERSION_550 = "5.5.0"; // version for 5.5

   /**
    * Port limits that getHostNetworkCapability assigns to both standard and distributed switches
    * on every host whose version can be read.
    */
   private static final int MIN_PORTS_NUMBER = 8;
   private static final int MAX_PORTS_NUMBER = 4096;

   private static final String DVS_VERSION_PROPERTY =
      "summary.productInfo.version";
   private static final String HOST_VERSION_PROPERTY =
         "config.product.version";

   /**
    * The ipfix paths select the featuresSupported entry whose type is VMwareDVSFeatureCapability,
    * then read either its flat flag or its nested capability object.
    */
   private static final String DVS_IPFIX_SUPPORTED =
      "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].ipfixSupported";
   private static final String DVS_IPFIX_CAPABILITY =
      "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].ipfixCapability";

   final private DataService _dataService;
   final private FeatureStateService _featureStateService;

   /**
    * Creates the provider.
    *
    * @param dataService service used to query object properties
    * @param featureStateService feature state service
    */
   public NetworkCapabilityPropertyProvider(DataService dataService, FeatureStateService featureStateService) {
      _dataService = dataService;
      _featureStateService = featureStateService;
   }

   /**
    * Only VMware distributed switches get version-based flags. Any other switch type gets fixed
    * values: auto scale off and zero default priority tagging on. A null version is reported as an
    * object-not-found fault instead of returning defaults.
    */
   @type(value = "VmwareDistributedVirtualSwitch"
         + "," + "DistributedVirtualSwitch"
         + ", " + "AnyDistributedVirtualSwitch")
   public DvsCapability getDvsCapability(ManagedObjectReference dvsRef) throws Exception {
      DvsCapability dvsCapability = new DvsCapability();

      if (ManagedObjectUtil.isOfType(dvsRef, VmwareDistributedVirtualSwitch.class)) {

         String dvsVersion = (String) QueryUtil.getProperty(_dataService, dvsRef, DVS_VERSION_PROPERTY);
         if (dvsVersion == null) {
            throw ManagedObjectUtil.newObjectNotFoundFault(dvsRef);
         }

         // Example with "5.1.0": after51 is true because the strings are equal, and before55 is
         // true because "5.5.0" sorts after "5.1.0". That gives defaultMaxNumPortsSupported true,
         // zeroDefaultPriorityTagSupported false and dvsPortAutoScaleGuaranteed false. With
         // "5.5.0", before55 turns false, so max ports is false and auto scale is guaranteed.
         boolean isDvsVersionAfter51 = DVS_VERSION_510.compareTo(dvsVersion) <= 0;
         boolean isDvsVersionBefore55 = DVS_VERSION_550.compareTo(dvsVersion) > 0;

         // Set properties
         dvsCapability.defaultMaxNumPortsSupported = isDvsVersionAfter51 && isDvsVersionBefore55;
         // Auto scale is reported as supported for every VMware switch, whatever its version.
         dvsCapability.dvsPortAutoScaleSupported = true;
         dvsCapability.zeroDefaultPriorityTagSupported = !isDvsVersionAfter51;
         dvsCapability.dvsPortAutoScaleGuaranteed = !isDvsVersionBefore55;

      } else {
         dvsCapability.defaultMaxNumPortsSupported = false;
         dvsCapability.dvsPortAutoScaleSupported = false;
         dvsCapability.zeroDefaultPriorityTagSupported = true;
         dvsCapability.dvsPortAutoScaleGuaranteed = false;
      }

      return dvsCapability;
   }

   /**
    * Logs and returns null for a null reference. Otherwise it always returns an object whose flags
    * stay false unless the switch's properties are found.
    */
   @type(value = "VmwareDistributedVirtualSwitch"
         + "," + "DistributedVirtualSwitch")
   public DvsIpfixCapability getDvsIpfixCapability(ManagedObjectReference dvsRef)
      throws Exception {
         if (dvsRef == null) {
            _logger.error("dvsRef is not specified.");
            return null;
         }

         DvsIpfixCapability capability = new DvsIpfixCapability();
         capability.ipfixSupported = false;
         capability.ipfixV10Supported = false;
         capability.ipv6ForIpfixSupported = false;
         capability.largeSamplingRateSupported = false;

         String[] ipfixCapabilityProps = {DVS_IPFIX_SUPPORTED, DVS_IPFIX_CAPABILITY};
         // Both properties come from one query and are regrouped per object, so the values for
         // this switch are looked up under dvsRef itself.
         Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(
            QueryUtil.getProperties(_dataService, dvsRef, ipfixCapabilityProps));
         if (rs != null && rs.containsKey(dvsRef)) {
            Map<String, Object> props = rs.get(dvsRef);
            if (props == null) {
               _logger.error("Could not retrieve ipfix capabilities of VDS " + dvsRef.toString());
            } else {
               Boolean ipfixSupported = (Boolean) props.get(DVS_IPFIX_SUPPORTED);
               VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability =
                     (VmwareDistributedVirtualSwitch.IpfixFeatureCapability) props.get(DVS_IPFIX_CAPABILITY);

               // The nested capability object takes precedence, and the flat ipfixSupported flag
               // is used only when that object is absent. Boolean.TRUE.equals turns a null
               // sub-flag into false.
               if (ipfixCapability != null) {
                  capability.ipfixSupported = Boolean.TRUE.equals(ipfixCapability.ipfixSupported);
                  capability.ipfixV10Supported = Boolean.TRUE.equals(ipfixCapability.observationDomainIdSupported);
                  capability.ipv6ForIpfixSupported = Boolean.TRUE.equals(ipfixCapability.ipv6ForIpfixSupported);
                  // This flag depends on the server version identified by the reference's server
                  // GUID, not on the switch's own properties.
                  capability.largeSamplingRateSupported = VcServiceUtil.is67VcOrLaterByServerGuid(dvsRef.getServerGuid(), true);
               } else if (ipfixSupported != null) {
                  capability.ipfixSupported = ipfixSupported;
               }
            }

         } else {
            _logger.error("Could not retrieve VDS " + dvsRef.toString());
         }

         return capability;
      }

   /**
    * Unlike getDvsCapability, a missing version yields a null result instead of a fault.
    */
   @type(value = "HostSystem")
   public HostNetworkCapability getHostNetworkCapability(ManagedObjectReference hostRef)
      throws Exception {
      HostNetworkCapability hostNetworkCapability = null;
      String hostVersion = (String) QueryUtil.getProperty(_dataService, hostRef, HOST_VERSION_PROPERTY);

      if (hostVersion != null) {
         hostNetworkCapability = new HostNetworkCapability();
         // Example with "5.1.0": after51 is true and after55 is false. That makes distributed
         // switches full-range with no reboot needed on port changes, while standard switches
         // still need a reboot, and proxy switch auto scale and vSAN are reported unsupported.
         boolean hostVersionAfter51 = HOST_VERSION_510.compareTo(hostVersion) <= 0;
         boolean hostVersionAfter55 = HOST_VERSION_550.compareTo(hostVersion) <= 0;

         hostNetworkCapability.vssMinPortLimit = MIN_PORTS_NUMBER;
         hostNetworkCapability.vssMaxPortLimit = MAX_PORTS_NUMBER;
         // Standard switches never get full-range port support, whatever the host version.
         hostNetworkCapability.vssFullRangePortsSupported = false;
         hostNetworkCapability.vssPortChangeRebootRequired = !hostVersionAfter55;

         hostNetworkCapability.dvsMinPortLimit = MIN_PORTS_NUMBER;
         hostNetworkCapability.dvsMaxPortLimit = MAX_PORTS_NUMBER;
         hostNetworkCapability.dvsFullRangePortsSupported = hostVersionAfter51;
         hostNetworkCapability.dvsPortChangeRebootRequired = !hostVersionAfter51;

         hostNetworkCapability.proxySwitchAutoScaleSupported = hostVersionAfter55;

         // Set value for vSAN enable
         hostNetworkCapability.vsanSupported = hostVersionAfter55;
      }

      return hostNetworkCapability;
   }

}
