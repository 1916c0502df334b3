/*
 * Builds a DvsConfigDetails summary of a distributed switch for data service property requests. A
 * lookup by host and switch UUID first queries AnyDistributedVirtualSwitch for exactly one match
 * and then hands that switch's reference to getDistributedSwitchConfigDetails. That method fetches
 * a DvsConfigDetailsData binding for the reference and copies its fields into the result
 * selectively, so fields stay at their defaults when the source is absent or the feature is
 * unsupported. If the root cause of a failed fetch is ManagedObjectNotFound, it is logged and the
 * result is null; other failures propagate.
 */
package com.vmware.vsphere.client.h5.network.dvs;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsConfigDetails;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsConfigDetailsData;
import com.vmware.vsphere.client.h5.network.util.NetworkOffloadUtil;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvsConfigPropertyProvider
implements PropertyProviderBean {

   /**
    * Fetches the DvsConfigDetailsData binding for a switch reference in
    * getDistributedSwitchConfigDetails.
    */
   private QueryBindingService _queryBindingService;
   /**
    * Used only for the switch lookup in getConfigDataByUuid.
    */
   private final QueryService _queryService;

   private static final Log _logger = LogFactory.getLog(DvsConfigPropertyProvider.class);

   public DvsConfigPropertyProvider(QueryBindingService queryBindingService,
         QueryService queryService) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Exposed as configDataByUuid on HostSystem; the switch UUID arrives as the extra parameter.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "dvswitchproperties", property = "configDataByUuid")
   public DvsConfigDetails getConfigDataByUuid(ManagedObjectReference hostRef, String switchUuid) {
      // Both predicates must hold: the switch uuid equals switchUuid and @instanceUuid equals the
      // server GUID of the host reference, which narrows the match to the server the host
      // reference belongs to.
      final ResultSet dvsRefResult = _queryService
            .select()
            .from("AnyDistributedVirtualSwitch")
            .where(LogicalOperator.AND, new PropertyPredicate[] {
                  new PropertyPredicate("uuid", PropertyPredicate.ComparisonOperator.EQUAL, switchUuid),
                  new PropertyPredicate("@instanceUuid", PropertyPredicate.ComparisonOperator.EQUAL,
                        hostRef.getServerGuid()) })
            .fetch();

      // Zero matches and more than one match are both answered with null instead of choosing one.
      if (dvsRefResult == null || dvsRefResult.getItems() == null
            || dvsRefResult.getItems().size() != 1) {
         return null;
      }

      final ResourceItem dvpgItem = dvsRefResult.getItems().get(0);
      // The item key is the switch's managed object reference, which is then resolved like a
      // direct configdata request.
      final ManagedObjectReference dvsRef = (ManagedObjectReference) dvpgItem.getKey();
      return getDistributedSwitchConfigDetails(dvsRef);
   }

   @ModelMetadata(type = { "DistributedVirtualSwitch",
         "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvswitchproperties", property = "configdata")
   public DvsConfigDetails getDistributedSwitchConfigDetails(ManagedObjectReference dvsMor) {
      if (dvsMor == null) {
         return null;
      }
      DvsConfigDetailsData dvsData = null;
      try {
         dvsData = _queryBindingService.prepare(DvsConfigDetailsData.class)
            .fetch(dvsMor);
      } catch (Exception ex) {
         // The root cause is examined so a not-found fault is recognised even when it is wrapped;
         // getRootCause returns null when there is no cause chain, and then ex itself is tested.
         Throwable e = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
         // A not-found fault is treated as a deleted entity: it is only logged, dvsData stays null
         // and the method returns null below.
         if(e instanceof ManagedObjectNotFound) {
            _logger.error("Exception while trying to get dvsConfigDetailsData.Entity might have been deleted.", e);
         } else {
            throw ex;
         }
      }

      // Reached with null either when the fetch returned nothing or after a not-found fault.
      if (dvsData == null) {
         return null;
      }

      final DvsConfigDetails dvsDetails = new DvsConfigDetails();
      dvsDetails.name = dvsData.name;

      // Show description if present
      if (dvsData.description != null && dvsData.description.length() != 0) {
         dvsDetails.description = dvsData.description;
      }

      if (dvsData.productInfo != null) {
         dvsDetails.productVendor = dvsData.productInfo.getVendor();
         dvsDetails.productVersion = dvsData.productInfo.getVersion();

         // The build number is copied only for switches whose reference is not of the
         // VmwareDistributedVirtualSwitch type.
         if (!ManagedObjectUtil.isOfType(dvsMor,
               VmwareDistributedVirtualSwitch.class)) {
            dvsDetails.productBuildNumber = dvsData.productInfo.getBuild();
         }
      }

      // uplinkPorts is the count of uplink port names, for example 4 names give 4; a null array
      // leaves the default.
      if (dvsData.uplinkPortNames != null) {
         dvsDetails.uplinkPorts = dvsData.uplinkPortNames.length;
      }

      dvsDetails.numberOfPorts = dvsData.numberOfPorts;

      // The offload spec id is copied only when NetworkOffloadUtil reports offload enabled from
      // the DPU capability and the spec id.
      final boolean isNetworkOffloadEnabled = NetworkOffloadUtil.isNetworkOffloadEnabled(
            dvsData.dpuCapability, dvsData.networkOffloadSpecId);
      if (isNetworkOffloadEnabled) {
         dvsDetails.networkOffloadSpecId = dvsData.networkOffloadSpecId;
      }

      // Both resource management fields are copied only when supported, so an unsupported switch
      // reports neither its enabled flag nor a true supported flag.
      if (dvsData.networkResourceManagementSupported) {
         dvsDetails.networkResourceManagementEnabled = dvsData.networkResourceManagementEnabled;
         dvsDetails.networkResourceManagementSupported = dvsData.networkResourceManagementSupported;
      }

      dvsDetails.maxMtu = dvsData.maxMtu;

      // Filtering mode is only reported together with snooping support; otherwise both keep their
      // defaults.
      if (dvsData.multicastSnoopingSupported) {
         dvsDetails.multicastSnoopingSupported = dvsData.multicastSnoopingSupported;
         dvsDetails.multicastFilteringMode = dvsData.multicastFilteringMode;
      }

      // Capabilities are copied as they are, even when null; the default proxy switch port limit
      // is copied only when the capability says it is supported.
      dvsDetails.dvsCapabilities = dvsData.dvsCapability;
      if (dvsData.dvsCapability != null
            && dvsData.dvsCapability.defaultMaxNumPortsSupported) {
         dvsDetails.defaultProxySwitchMaxNumPorts = dvsData.defaultProxySwitchMaxNumPorts;
      }

      // Protocol type and operation come together from the link discovery config and stay unset
      // when it is null.
      if (dvsData.linkDiscoveryProtocolConfig != null) {
         dvsDetails.linkDiscoveryProtocolType = dvsData.linkDiscoveryProtocolConfig
               .getProtocol();
         dvsDetails.linkDiscoveryProtocolOperation = dvsData.linkDiscoveryProtocolConfig
               .getOperation();
      }

      // Contact name and contact text stay unset when the switch has no contact info.
      if (dvsData.contactInfo != null) {
         dvsDetails.contactName = dvsData.contactInfo.getName();
         dvsDetails.contact = dvsData.contactInfo.getContact();
      }

      return dvsDetails;
   }
}
