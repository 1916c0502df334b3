/*
 * Serves two host lists for a distributed switch under the "dvs" namespace. getNewHostsData
 * gathers candidate hosts. It asks the switch manager for compatible hosts in the switch's
 * datacenter and adds every host reported as incompatible. It turns them into list items through
 * HostListItemHelper, then attaches each incompatible host's errors. getDvsHostsData builds items
 * for current member hosts and adds each item's switch state from the members' runtime info. Both
 * methods reject a null switch reference through Validate.notNull before querying.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvs.api.DvsHostCompatibilityInfo;
import com.vmware.vsphere.client.dvs.api.host.DvsHostsData;
import com.vmware.vsphere.client.dvs.api.host.HostListItemData;
import com.vmware.vsphere.client.h5.network.backend.DistributedVirtualSwitchManagerFactory;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsNewHostsData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.DvsHostMemberModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.DvsMemberHostsModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.DvsNewHostsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;

public class DvsAddHostPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService queryBindingService;
   private final DistributedVirtualSwitchManagerFactory dvsManagerFactory;
   /**
    * Shared by both methods to turn fetched host models into list items, so new and member hosts
    * are presented the same way.
    */
   private final HostListItemHelper hostListItemHelper;

   public DvsAddHostPropertyProvider(
         QueryBindingService queryBindingService,
         DistributedVirtualSwitchManagerFactory dvsManagerFactory,
         HostListItemHelper hostListItemHelper) {
      this.queryBindingService = queryBindingService;
      this.dvsManagerFactory = dvsManagerFactory;
      this.hostListItemHelper = hostListItemHelper;
   }

   @ModelMetadata(
         type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
         propertyNamespace = "dvs",
         property = "newHostsData")
   public DvsNewHostsData getNewHostsData(ManagedObjectReference dvsRef) {
      Validate.notNull(dvsRef);
      DvsNewHostsData newHostsData = new DvsNewHostsData();

      // This model supplies the datacenter reference used for the compatibility search, and the
      // compatibility info of the incompatible hosts.
      DvsNewHostsModel dvsNewHostsModel = queryBindingService.prepare(DvsNewHostsModel.class)
            .fetch(dvsRef);

      // Call DVS API to get the compatible hosts.
      DistributedVirtualSwitchManager manager = this.dvsManagerFactory
            .getDistributedVirtualSwitchManager(dvsRef.getServerGuid());
      // The true argument asks for a recursive search of the datacenter container, so hosts nested
      // below it are included.
      ManagedObjectReference[] dvsNewCompatHosts = manager.queryCompatibleHostForExistingDvs(
            dvsNewHostsModel.dcRef, true, dvsRef);

      // Get hosts binded models
      List<ManagedObjectReference> allHosts = new ArrayList<ManagedObjectReference>();
      if (dvsNewCompatHosts != null) {
         allHosts.addAll(Arrays.asList(dvsNewCompatHosts));
      }

      if (dvsNewHostsModel.dvsIncompatHostCompatibilityInfo != null) {
         for (DvsHostCompatibilityInfo hostCompatibilityInfo : dvsNewHostsModel.dvsIncompatHostCompatibilityInfo) {
            allHosts.add(hostCompatibilityInfo.hostRef);
         }
      }

      // All hosts are fetched as member models in one batch, however many there are.
      Collection<DvsHostMemberModel> dvsHostMemberModels = queryBindingService.prepare(
            DvsHostMemberModel.class).fetch(allHosts);
      newHostsData.hosts = hostListItemHelper.createHostListItems(dvsHostMemberModels);
      // Every item is checked against the incompatible list; hosts found compatible get no errors
      // added.
      for (HostListItemData item : newHostsData.hosts) {
         addCompatibilityErrorsToItem(item, dvsNewHostsModel.dvsIncompatHostCompatibilityInfo);
      }

      return newHostsData;
   }

   @ModelMetadata(
         type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
         propertyNamespace = "dvs",
         property = "dvsHostsData")
   public DvsHostsData getDvsHostsData(ManagedObjectReference dvsRef) {
      Validate.notNull(dvsRef);
      DvsHostsData dvsHostsData = new DvsHostsData();

      DvsMemberHostsModel dvsMemberHostsModel = queryBindingService.prepare(DvsMemberHostsModel.class)
              .fetch(dvsRef);
      // When there are no member models, an empty list is returned instead of null, so callers can
      // iterate without checks.
      if (dvsMemberHostsModel.dvsHostMemberModels != null) {
         dvsHostsData.dvsHosts = hostListItemHelper.createHostListItems(Arrays.asList(dvsMemberHostsModel.dvsHostMemberModels));

         for (HostListItemData item : dvsHostsData.dvsHosts) {
            // The state of each item is looked up in the runtime infos that came with the same
            // member query.
            this.hostListItemHelper.addVdsStateToItem(item, dvsMemberHostsModel.hostMemberRuntimeInfos);
         }
      } else {
         dvsHostsData.dvsHosts = new ArrayList<HostListItemData>();
      }

      return dvsHostsData;
   }

   /**
    * Scans linearly for the first info whose hostRef equals the item's. With entries for hosts A
    * and B and an item for B, the loop stops at B's entry and appends its errors; an item for host
    * C finds nothing and is left unchanged.
    */
   private void addCompatibilityErrorsToItem(
         HostListItemData item,
         DvsHostCompatibilityInfo[] dvsIncompatHostCompatibilityInfos) {

      // get compatibility info
      DvsHostCompatibilityInfo dvsHostCompatibilityInfo = null;
      if (dvsIncompatHostCompatibilityInfos != null) {
         for (DvsHostCompatibilityInfo info : dvsIncompatHostCompatibilityInfos) {
            if (item.hostRef.equals(info.hostRef)) {
               dvsHostCompatibilityInfo = info;
               break;
            }
         }
      } else {
         // A null array means no host was reported incompatible, so there is nothing to attach.
         return;
      }

      if (dvsHostCompatibilityInfo != null) {
         // Appends every error of the matched host; item.compatibilityErrors must already exist on
         // the item for this to work.
         item.compatibilityErrors.addAll(Arrays.asList(dvsHostCompatibilityInfo.compatibilityError));
      }
   }

}
