package com.vmware.vsphere.client.network.impl;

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
import com.vmware.vsphere.client.network.info.IscsiMigrationStatusInfo;
import com.vmware.vsphere.client.network.info.VnicIscsiStatusInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/*
 * This PropertyProviderBean provides IscsiPortInfo on the server side, requiring
 * an hba name.
 */
public class IscsiPortInfoPropertyProvider implements PropertyProviderBean {

   private DataService _dataService;

   public IscsiPortInfoPropertyProvider (DataService dataService) {
      _dataService = dataService;
   }

   /**
    * This method queries the host with a hba name to get
    * the IscsiPortInfo objects representing the VirtualNicManager
    * configuration for the iscsi initiator.
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getBoundIscsiPortInfo(ManagedObjectReference hostRef, String iscsiHbaName) throws Exception {
      // Starts as an empty array so every early exit returns empty, never null.
      IscsiManager.IscsiPortInfo[] res = new IscsiManager.IscsiPortInfo[0];

      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);

      if (iscsiManager == null) {
         return res;
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfoObjects = iscsiManager.queryBoundVnics(iscsiHbaName);
      // A null answer from the host becomes the empty array.
      if (iscsiPortInfoObjects == null) {
         return res;
      }

      res = iscsiPortInfoObjects;
      return res;
   }

   /**
    * This method queries the host with a hba name to get
    * the IscsiPortInfo objects of the candidate nics which are
    * not currently bound with the iscsi initiator.
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getCandidateIscsiInfo(ManagedObjectReference hostRef, String iscsiHbaName) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);

      // Unlike getBoundIscsiPortInfo, this returns null rather than an empty array when the
      // manager or the candidate list is missing.
      if (iscsiManager == null) {
         return null;
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfoObjects = iscsiManager.queryCandidateNics(iscsiHbaName);
      if (iscsiPortInfoObjects == null) {
         return null;
      }
      return iscsiPortInfoObjects;
   }

   /**
    * This method queries about the ISCSI related migration info on esx edit require migration.
    */
   @type("HostSystem")
   public IscsiMigrationStatusInfo getIscsiMigrationInfo(ManagedObjectReference hostRef,
            IscsiMigrationSpec iscsiSpec) throws Exception {
      // hostRef is set before any early return so every result identifies its host.
      IscsiMigrationStatusInfo migrationInfo = new IscsiMigrationStatusInfo();
      migrationInfo.hostRef = hostRef;

      ManagedObjectReference iscsiManagerRef = (ManagedObjectReference) QueryUtil
               .getProperty(_dataService, hostRef, "iscsiManager");

      // A host without an iscsiManager property reports binding as unsupported, and all dependency
      // and vnic fields stay unset.
      if (iscsiManagerRef == null) {
         migrationInfo.isIscsiPortBindingSupported = false;
         return migrationInfo;
      }

      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiManagerRef);

      if (iscsiManager == null) {
         migrationInfo.isIscsiPortBindingSupported = false;
      } else {
         migrationInfo.isIscsiPortBindingSupported = true;

         // 1. Get the migration dependency for the physical nics we want to migrate
         if (ArrayUtil.isNullOrEmpty(iscsiSpec.pnicDevices) == false) {
            // Left null when no pnics are given. getBoundPnic then returns null for every vnic and
            // the lookup falls back to the unchanged pnics.
            migrationInfo.pnicMigrationDependency = iscsiManager.queryMigrationDependencies(iscsiSpec.pnicDevices);
         }

         // 2. Get the pnic migration dependants for virtual nics selected to be migrated
         List<VnicIscsiStatusInfo> vnicInfoList = new ArrayList<VnicIscsiStatusInfo>();
         // Vnics to keep and vnics to remove are checked alike. commons-lang addAll returns a copy
         // of the other array when one side is null and null when both are, so [a] plus null gives
         // [a].
         String[] vnics = (String[]) ArrayUtils.addAll(iscsiSpec.vnicDevices, iscsiSpec.vnicDevicesToRemove);
         if (ArrayUtil.isNullOrEmpty(vnics) == false) {
            IscsiManager.IscsiMigrationDependency unchagedPnicDependency = null;
            if (ArrayUtil.isNullOrEmpty(iscsiSpec.unchangedPnicDevices) == false) {
               // Queried once, outside the loop, because it is only needed as the fallback below.
               unchagedPnicDependency = iscsiManager.queryMigrationDependencies(iscsiSpec.unchangedPnicDevices);
            }

            for (String vnic : vnics) {
               // Every vnic gets an entry, bound or not, in input order.
               VnicIscsiStatusInfo vnicStatusInfo = new VnicIscsiStatusInfo();
               vnicStatusInfo.vnicDevice = vnic;
               vnicStatusInfo.isIscsiPortBound = false;
               vnicInfoList.add(vnicStatusInfo);

               IscsiManager.IscsiStatus iscsiStatus = iscsiManager.queryVnicStatus(vnic);

               // Determine if the virtual nic is bound to iSCSI port
               if (iscsiStatus != null && iscsiStatus.reason != null) {
                  // The vnic counts as bound if any reason is IscsiFaultVnicInUse, and other
                  // reasons are ignored here.
                  for (Exception ex : iscsiStatus.reason) {
                     if (ex instanceof IscsiFaultVnicInUse) {
                        vnicStatusInfo.isIscsiPortBound = true;
                     }
                  }
               }

               // If the virtual nic is bound, find the physical nic to which it is bound
               if (vnicStatusInfo.isIscsiPortBound) {
                  vnicStatusInfo.pnicDevice = getBoundPnic(vnic,
                           migrationInfo.pnicMigrationDependency);
                  if (StringUtil.isNullOrEmpty(vnicStatusInfo.pnicDevice)) {
                     // If the pnic is not one of the pnics selected to be migrated, try to find the pnic
                     // it is bound to among those that will stay on the dvs
                     vnicStatusInfo.pnicDevice = getBoundPnic(vnic, unchagedPnicDependency);
                  }
               }
            }
         }
         // vnicIscsiStatus stays null rather than an empty array when no vnics were given.
         if (vnicInfoList.size() > 0) {
            migrationInfo.vnicIscsiStatus = vnicInfoList
                     .toArray(new VnicIscsiStatusInfo[vnicInfoList.size()]);
         }
      }

      return migrationInfo;
   }

   /**
    * Returns the pnic of the first dependency entry whose vnicDevice equals the given vnic,
    * skipping null entries. Returns null if nothing matches or either input is null or empty.
    */
   private String getBoundPnic(String vnicDevice, IscsiManager.IscsiMigrationDependency migrationDependency) {
      if (StringUtil.isNullOrEmpty(vnicDevice) == true || migrationDependency == null
               || ArrayUtil.isNullOrEmpty(migrationDependency.dependency) == true) {
         return null;
      }

      String result = null;
      for (IscsiManager.IscsiDependencyEntity entity : migrationDependency.dependency) {
         if (entity != null && vnicDevice.equals(entity.vnicDevice)) {
            result = entity.pnicDevice;
            break;
         }
      }
      return result;
   }
}
