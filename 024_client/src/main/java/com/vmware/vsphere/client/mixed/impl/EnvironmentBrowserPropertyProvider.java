/*
 * Answers two data-service property queries on vSphere objects, each result filtered by the
 * current user's privileges. getSearchableDatastore goes from a virtual machine, host or compute
 * resource to an environment browser, then to that browser's datastore browser, and keeps only the
 * datastores the user may browse. getAssignableNetworks asks an environment browser for the config
 * target of a host and keeps the standard networks, distributed portgroups and opaque networks the
 * user may assign. Both share the authorization service and make one privilege check per candidate
 * object.
 */
package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.NetworkInfo;
import com.vmware.vim.binding.vim.vm.OpaqueNetworkInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.common.util.NetworkUtil;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnvironmentBrowserPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(EnvironmentBrowserPropertyProvider.class);
   /**
    * Used only to tell whether a distributed portgroup is an uplink, so that uplinks can be left
    * out of the assignable networks.
    */
   private final DataService _dataService;
   private final LegacyAuthorizationService _authService;

   /**
    * The one privilege each returned datastore must carry; hasDsBrowsePrivilege checks nothing
    * else.
    */
   public static final String PRIVILEGE_DATASTORE_BROWSE = "Datastore.Browse";

   public EnvironmentBrowserPropertyProvider(DataService dataService,
         LegacyAuthorizationService authService) {
      this._dataService = dataService;
      this._authService = authService;
   }

   /**
    * Picks the environment browser by the entity's runtime type, tested in the order below; any
    * other type fails with an IllegalArgumentException whose localized message is formatted with
    * the reference type.
    */
   @type("VirtualMachine, HostSystem, ComputeResource, ClusterComputeResource")
   public ManagedObjectReference[] getSearchableDatastore(ManagedObjectReference mor)
         throws Exception {
      ManagedObjectReference envModRef = null;
      try {
         ManagedEntity entity = ManagedObjectUtil.<ManagedEntity> getManagedObject(mor);

         if (entity instanceof VirtualMachine) {
            envModRef = ((VirtualMachine)entity).getEnvironmentBrowser();
         } else if (entity instanceof HostSystem) {
            // A host's own browser is not read: its parent is fetched as a compute resource and
            // that resource's environment browser is used, so a host inside a cluster gets the
            // cluster's browser.
            ComputeResource computeResource = ManagedObjectUtil
                  .<ComputeResource> getManagedObject(((HostSystem)entity).getParent());
            envModRef = computeResource.getEnvironmentBrowser();
         } else if (entity instanceof ComputeResource) {
            envModRef = ((ComputeResource)entity).getEnvironmentBrowser();
         } else if (entity instanceof ClusterComputeResource) {
            envModRef = ((ClusterComputeResource)entity).getEnvironmentBrowser();
         } else {
            String message = String.format(MixedServiceUtil
                  .getLocalizedString("getSearchableDatastore.invalidArgument"), mor.getType());
            throw new IllegalArgumentException(message);
         }

         EnvironmentBrowser envMod = ManagedObjectUtil.<EnvironmentBrowser> getManagedObject(
               envModRef);

         DatastoreBrowser browser = ManagedObjectUtil
               .<DatastoreBrowser> getManagedObject(envMod.getDatastoreBrowser());
         ArrayList<ManagedObjectReference> filteredDatastoreMors = new ArrayList<ManagedObjectReference>();
         // A null datastore list gives an empty array rather than null; with three datastores and
         // Browse allowed on only one of them, a one-element array is returned.
         ManagedObjectReference[] datastoreMors = browser.getDatastore();
         if (datastoreMors != null) {
            for (ManagedObjectReference datastoreMor : datastoreMors) {
               if (hasDsBrowsePrivilege(datastoreMor)) {
                  filteredDatastoreMors.add(datastoreMor);
               }
            }
         }
         ManagedObjectReference[] dataStoreMors = filteredDatastoreMors
               .toArray(new ManagedObjectReference[filteredDatastoreMors.size()]);
         return dataStoreMors;
      } catch (Exception exception) {
         // Every failure, including the unsupported-type case, is logged here and then rethrown
         // unchanged to the caller.
         _logger.error("exception in getSearchableDatastore", exception);
         throw exception;
      }
   }

   /**
    * Get list of assignable networks (including distributed port group)
    * associated with the server.
    * 
    * @param envModRef, {@link ManagedObjectReference} to EnvironmentBrowser
    * @param hostMor, {@link ManagedObjectReference} to the host passed to queryConfigTarget
    * @return name and reference of each network the user may assign
    * @throws Exception if the config target or the privileges cannot be retrieved
    */
   @type("EnvironmentBrowser")
   public NameValuePair[] getAssignableNetworks(ManagedObjectReference envModRef,
         ManagedObjectReference hostMor) throws Exception {
      EnvironmentBrowser envMod = ManagedObjectUtil.<EnvironmentBrowser>getManagedObject(envModRef);

      // hostMor goes to the config target query as it is; the results below are gathered in a
      // fixed order: standard networks, then distributed portgroups, then opaque networks.
      ConfigTarget configTarget = envMod.queryConfigTarget(hostMor);

      ArrayList<NameValuePair> assignableNetworks = new ArrayList<NameValuePair>();
      if (configTarget.network != null) {
         for (NetworkInfo nwInfo : configTarget.network) {
            ManagedObjectReference networkMor = nwInfo.network.network;
            if (hasAssignPrivilege(networkMor)) {
               assignableNetworks.add(new NameValuePair(nwInfo.name, networkMor));
            }
         }
      }
      if (configTarget.distributedVirtualPortgroup != null){
         for (DistributedVirtualPortgroupInfo dvsPgInfo : configTarget.distributedVirtualPortgroup) {
            ManagedObjectReference portgroupMor = dvsPgInfo.portgroup;
            // The uplink test runs first, so the && drops uplink portgroups without making a
            // privilege check for them.
            if (!NetworkUtil.isUplinkPortgroup(portgroupMor, _dataService) && hasAssignPrivilege(portgroupMor)) {
               assignableNetworks.add(new NameValuePair(dvsPgInfo.portgroupName, portgroupMor));
            }
         }
      }
      if (configTarget.opaqueNetwork != null){
         for (OpaqueNetworkInfo opNwInfo : configTarget.opaqueNetwork) {
            ManagedObjectReference networkMor = opNwInfo.network.network;
            if (hasAssignPrivilege(networkMor)) {
               assignableNetworks.add(new NameValuePair(opNwInfo.name, networkMor));
            }
         }
      }

      // If the config target lists no networks of any kind, or the user may assign none of them,
      // an empty array is returned.
      return assignableNetworks.toArray(new NameValuePair[assignableNetworks.size()]);
   }

   /**
    * Checks the single Network.Assign privilege on one network or portgroup; it is called once per
    * candidate, so a config target with five candidates makes five checks.
    */
   private boolean hasAssignPrivilege(ManagedObjectReference network)
         throws Exception {
      return _authService.checkPrivileges(
              new ManagedObjectReference[] { network },
              new String[] { "Network.Assign" });
   }

   private boolean hasDsBrowsePrivilege(ManagedObjectReference ds)
         throws Exception {
      return _authService.checkPrivileges(
              new ManagedObjectReference[] { ds },
              new String[] { PRIVILEGE_DATASTORE_BROWSE });
   }
}
