package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.network.IscsiMigrationSpec;
import com.vmware.vsphere.client.network.host.iscsi.info.IscsiMigrationStatusInfo;
import com.vmware.vsphere.client.network.host.iscsi.info.VnicIscsiStatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * HostSystem entity property provider that returns IScsiPortInfo data.
 */
public class IscsiPortInfoPropertyProvider implements PropertyProviderBean {

   private DataService _dataService;

   public IscsiPortInfoPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Method that provides bound VNics to iscsi adapter
    * @param hostRef Host Ref
    * @param iscsiHbaName iscsi Hba Name
    * @return boundIscsiPortInfo
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getBoundIscsiPortInfo(
         final ManagedObjectReference hostRef, final String iscsiHbaName)
         throws Exception {
      // init result param
      IscsiManager.IscsiPortInfo[] res = new IscsiManager.IscsiPortInfo[0];

      // Query host ...
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference) QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");

      // Query iSCSI manager for bound iSCSI port ...
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil
            .getManagedObject(iscsiMangerObjref);
      // When the manager is unavailable this method returns an empty array, unlike
      // getCandidateIscsiInfo, which returns null. Callers rely on the two differing.
      if (iscsiManager == null) {
         return res;
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfoObjects = iscsiManager
            .queryBoundVnics(iscsiHbaName);

      if (iscsiPortInfoObjects == null) {
         return res;
      }

      // The host's array is returned as is, with no filtering or copying.
      res = iscsiPortInfoObjects;
      return res;
   }

   /**
    * Method that provides candidate VNics for iscsi adapter binding
    * @param hostRef Host Ref
    * @param iscsiHbaName iscsi Hba Name
    * @return candidate iSCSI port info, or null if unavailable.
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getCandidateIscsiInfo(
         final ManagedObjectReference hostRef, final String iscsiHbaName)
         throws Exception {
      // Query host ...
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference) QueryUtil
            .getProperty(_dataService,
                  hostRef,
                  "iscsiManager");

      // Query iSCSI manager for candidate iSCSI port ...
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil
            .getManagedObject(iscsiMangerObjref);
      // Null here means the candidates could not be queried. An empty array from the host is
      // passed through as empty.
      if (iscsiManager == null) {
         return null;
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfoObjects = iscsiManager
            .queryCandidateNics(iscsiHbaName);

      if (iscsiPortInfoObjects == null) {
         return null;
      }

      return iscsiPortInfoObjects;
   }

   /**
    * Method that provides provider migration status.
    * @param hostRef Host object reference.
    * @param iscsiSpec iSCSI info pertaining to vmkernel adapters / pnics.
    * @return MigrationInfo
    * @throws Exception
    */
   @type("HostSystem")
   public IscsiMigrationStatusInfo getIscsiMigrationInfo(
         ManagedObjectReference hostRef, IscsiMigrationSpec iscsiSpec)
         throws Exception {

      IscsiMigrationStatusInfo migrationInfo = new IscsiMigrationStatusInfo();
      migrationInfo.hostRef = hostRef;

      // Query host ...
      ManagedObjectReference iscsiManagerRef = (ManagedObjectReference) QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");

      // Determine if iscsi port binding is supported ...
      if (iscsiManagerRef == null) {
         // Without an iscsiManager reference, port binding counts as unsupported, and every other
         // field keeps its default.
         migrationInfo.isIscsiPortBindingSupported = false;
         return migrationInfo;
      }

      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil
            .getManagedObject(iscsiManagerRef);
      // If somehow iscsiManager is null ...
      if (iscsiManager == null) {
         // report iscsi port binding is not supported
         migrationInfo.isIscsiPortBindingSupported = false;
      } else {
         // Compute iscsi dependencies ...
         migrationInfo.isIscsiPortBindingSupported = true;

         // Compute pnic iscsi migration dependencies ...
         if (!ArrayUtil.isNullOrEmpty(iscsiSpec.pnicDevices)) {
            // pnicMigrationDependency stays null when no pnic devices are given. getBoundPnic then
            // returns null, and the lookup falls through to the unchanged pnics.
            migrationInfo.pnicMigrationDependency = iscsiManager
                  .queryMigrationDependencies(iscsiSpec.pnicDevices);
         }

         // Compute vnic status info
         ArrayList<VnicIscsiStatusInfo> vnicInfoList = new ArrayList<VnicIscsiStatusInfo>();
         // Set of vnic affected either directly or as part of pnic
         Set<String> vnicSet = new TreeSet<String>();
         // Add vnics
         if (iscsiSpec.vnicDevices != null) {
            // The TreeSet merges names listed in both vnic arrays and iterates them in sorted
            // order. For example, ["vmk2","vmk1"] plus ["vmk1"] gives vmk1, then vmk2.
            Collections.addAll(vnicSet, iscsiSpec.vnicDevices);
         }
         // Add vnics to be removed
         if (iscsiSpec.vnicDevicesToRemove != null) {
            Collections.addAll(vnicSet, iscsiSpec.vnicDevicesToRemove);
         }
         if (!vnicSet.isEmpty()) {
            /*
             * If vnic is inuse then for vnic removal, we fetch IscsiManager
             * migration dependencies for pnic migration and iscsi migration
             * dependencies for pnic migration using the unmodified pnic list
             * (if specified). Then we fetch IscsiStatus and if it has reason
             * set, check if it has an instance of IscsiFaultVnicInUse. If so, we
             * look up pnic for this vnic in pnicChanging (if not null) and then
             * in pnicUnchanged and that gives us the pnic for this vnic
             * irrespective of the pnic changing or not.
             */
            // Add iscsi migration dependencies for unmodified pnic. This is
            // for changePort case where the pnic doesn't change.
            IscsiManager.IscsiMigrationDependency unchagedPnicDependency = null;
            if (!ArrayUtil.isNullOrEmpty(iscsiSpec.unchangedPnicDevices)) {
               // Unchanged pnics are queried once, before the loop, and their result is shared by
               // every vnic.
               unchagedPnicDependency = iscsiManager
                     .queryMigrationDependencies(iscsiSpec.unchangedPnicDevices);
            }

            // process each vnic
            for (String vnic : vnicSet) {
               VnicIscsiStatusInfo vnicStatusInfo = new VnicIscsiStatusInfo();
               vnicStatusInfo.vnicDevice = vnic;
               // set is bound flag to false
               vnicStatusInfo.isIscsiPortBound = false;
               // The entry is added before the status query, so every requested vnic appears in
               // the output, even when it is not bound.
               vnicInfoList.add(vnicStatusInfo);

               IscsiManager.IscsiStatus iscsiStatus = iscsiManager.queryVnicStatus(vnic);
               if (iscsiStatus != null && iscsiStatus.reason != null) {
                  // Any IscsiFaultVnicInUse among the reasons marks the vnic as bound. Other
                  // reasons alone leave it unbound.
                  for (Exception ex : iscsiStatus.reason) {
                     if ((Object) ex instanceof IscsiFaultVnicInUse) {
                        vnicStatusInfo.isIscsiPortBound = true;
                     }
                  }
               }
               // The pnic stays null for unbound vnics. For bound ones, the changing pnics are
               // searched first and the unchanged pnics second.
               if (vnicStatusInfo.isIscsiPortBound) {
                  // get pnic from migration dependency
                  vnicStatusInfo.pnicDevice = getBoundPnic(vnic,
                        migrationInfo.pnicMigrationDependency);
                  // if the port is being moved but pnic is the same the look up
                  // in the unmodified pnic dependency list.
                  if (StringUtil.isNullOrEmpty(vnicStatusInfo.pnicDevice)) {
                     vnicStatusInfo.pnicDevice = getBoundPnic(vnic,
                           unchagedPnicDependency);
                  }
               }
            }
         }
         // vnicIscsiStatus is left null, not set to an empty array, when no vnics were requested.
         if (vnicInfoList.size() > 0) {
            migrationInfo.vnicIscsiStatus = vnicInfoList
                  .toArray(new VnicIscsiStatusInfo[vnicInfoList.size()]);
         }
      }
      return migrationInfo;
   }

   /**
    * Method that gets the bound pnic for the vnics. The assumption here is that
    * there will only be a entry for a vnic. If there are multiple entries only
    * the first one is selected.
    *
    * @param vnicDevice
    *           Vnic for which iScsi Port bindings needs to be bound.
    * @param migrationDependency
    *           MigrationDependency object
    * @return String pnic device name.
    */
   private String getBoundPnic(String vnicDevice,
         IscsiManager.IscsiMigrationDependency migrationDependency) {
      // Null is returned for an empty vnic name, a missing dependency, or an empty dependency
      // list.
      if (StringUtil.isNullOrEmpty(vnicDevice) || migrationDependency == null
            || ArrayUtil.isNullOrEmpty(migrationDependency.dependency)) {
         return null;
      }
      String result = null;
      for (IscsiManager.IscsiDependencyEntity entity : migrationDependency.dependency) {
         // Null entries are skipped. The first entry matching the vnic wins, and any later matches
         // are ignored.
         if (entity != null && vnicDevice.equals(entity.vnicDevice)) {
            result = entity.pnicDevice;
            break;
         }
      }
      return result;
   }
}
