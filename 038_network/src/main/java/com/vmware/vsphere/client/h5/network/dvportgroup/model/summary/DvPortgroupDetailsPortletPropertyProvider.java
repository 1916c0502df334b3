/*
 * Builds the summary view model for one distributed portgroup. A single nested query fetches the
 * portgroup's own fields and its switch's data in one round trip. The provider copies the counts
 * and flags, then fills switch and resource pool details when a switch is present. A portgroup
 * that no longer exists is logged and yields null instead of an exception.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model.summary;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for DVPortgroup Details portlet.
 * Fetches data for DvPortgroupDetailsPortletData using query service.
 */
public class DvPortgroupDetailsPortletPropertyProvider implements PropertyProviderBean {

   private static final String PRIVILEGE_DVS_VIEW = "System.View";

   private final QueryBindingService _queryBindingService;

   private static final Log _logger = LogFactory
         .getLog(DvPortgroupDetailsPortletPropertyProvider.class);

   /**
    * Constructs a new DvPortgroupDetailsPortletPropertyProvider.
    *
    * @param queryBindingService
    *           QueryBindingService used to fetch all data.
    */
   public DvPortgroupDetailsPortletPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Returns null when the query yields nothing or the portgroup was not found, so the view must
    * accept a null model.
    */
   @ModelMetadata(type="DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvPortgroupDetails")
   public DvPortgroupDetailsPortletData getDvPortgroupDetails(ManagedObjectReference dvpgRef)
         throws Exception {

      DvPortgroupDetailsPortletData portletData = null;
      try {
         DvPortgroupDetailsQueryBinding detailsData = _queryBindingService.
               prepare(DvPortgroupDetailsQueryBinding.class).
               fetch(dvpgRef);

         if (detailsData != null) {
            portletData = new DvPortgroupDetailsPortletData();
            portletData.ipPoolName = detailsData.ipPoolName;
            // isUplink is a nullable Boolean in the binding, and null maps to false here.
            portletData.isUplink = Boolean.TRUE.equals(detailsData.isUplink);
            portletData.numHosts = detailsData.numHosts;
            portletData.numVms = detailsData.numVms;

            // Switch and pool handling runs only when the related switch resolved; otherwise every
            // switch and pool field keeps its default.
            if (detailsData.dvsDetails != null
                  && detailsData.dvsDetails.provider != null) {

               // Show base dvs info regardless of view privilege
               portletData.switchMor = (ManagedObjectReference) detailsData.dvsDetails.provider;

               // Show switch data if privilege is present
               if (StringUtils.isNotEmpty(detailsData.dvsDetails.switchName)) {
                  portletData.switchName = detailsData.dvsDetails.switchName;
                  portletData.switchIconId = detailsData.dvsDetails.switchIconId;
                  portletData.showDvsData = true;
                  // The resource pool section is shown only for management version 3 or later. For
                  // example, version 2 leaves showNrp false.
                  portletData.showNrp = detailsData.niocVersion >= 3;
               }

               // Show NRP data if present regardless of privileges
               if (detailsData.dvsDetails.dvsResourcePools != null
                     && detailsData.resourcePoolKey != null) {
                  // Scans every pool without breaking, so if several pools share the key, the last
                  // match wins.
                  for (VmVnicNetworkResourcePool nrp : detailsData.dvsDetails.dvsResourcePools) {
                     if (nrp != null && detailsData.resourcePoolKey.equals(nrp.key)) {
                        portletData.nrpName = nrp.name;

                        // The pool reference id joins the switch's server GUID and value with an
                        // underscore, and the pool key becomes the value. For example, GUID g1 and
                        // value dvs-5 give id g1_dvs-5.
                        String switchIdentifier = String.format(
                              "%s_%s",
                              portletData.switchMor.getServerGuid(),
                              portletData.switchMor.getValue());

                        portletData.nrpMor = new ManagedObjectReference("NetworkResourcePool",
                              switchIdentifier, detailsData.resourcePoolKey);
                     }
                  }
               }
            }
         }
      } catch (ManagedObjectNotFound ex) {
         // Only ManagedObjectNotFound is swallowed; any other exception propagates through the
         // throws clause.
         _logger.error("Error while trying to get details for dvPortGroup."
               + "Entity might have been deleted.", ex);
      }

      return portletData;
   }
}
