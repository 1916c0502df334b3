/*
 * Answers iSCSI port-binding queries for a host: the ports bound to an adapter, the candidate NICs
 * for an adapter, and what a planned network migration would mean for bound virtual NICs. Each
 * query reads the host's iscsiManager reference through the data service and resolves it to a
 * manager before calling it. The migration query combines queryMigrationDependencies, called for
 * the migrated and for the unchanged physical NICs, with queryVnicStatus for each virtual NIC. It
 * then uses the private lookup to find the physical NIC each bound virtual NIC depends on.
 */
package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.network.IscsiMigrationSpec;
import com.vmware.vsphere.client.network.host.iscsi.info.IscsiMigrationStatusInfo;
import com.vmware.vsphere.client.network.host.iscsi.info.VnicIscsiStatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class IscsiPortInfoPropertyProvider implements PropertyProviderBean {

   private DataService _dataService;

   public IscsiPortInfoPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Returns the adapter's bound ports, or an empty array when the manager is missing or the host
    * returns null, so this query never yields null.
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getBoundIscsiPortInfo(
         ManagedObjectReference hostRef,
         String iscsiHbaName) throws Exception {
      IscsiManager.IscsiPortInfo[] res = new IscsiManager.IscsiPortInfo[0];
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiMangerObjref);

      if (iscsiManager == null) {
         return res;
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfoObjects = iscsiManager
            .queryBoundVnics(iscsiHbaName);

      if (iscsiPortInfoObjects == null) {
         return res;
      }
      res = iscsiPortInfoObjects;

      return res;
   }

   /**
    * Unlike the bound-port query, this one returns null rather than an empty array when the
    * manager is missing or the host gives no candidates.
    */
   @type("HostSystem")
   public IscsiManager.IscsiPortInfo[] getCandidateIscsiInfo(
         ManagedObjectReference hostRef,
         String iscsiHbaName) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiMangerObjref);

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
    * Builds the migration report. Binding support is false when either the manager reference or
    * the manager object is missing. Otherwise each virtual NIC named in vnicDevices or
    * vnicDevicesToRemove appears once, with whether it is bound and, if it is, its physical NIC.
    * Example: vnicDevices [vmk2, vmk1] and vnicDevicesToRemove [vmk1] give the entries vmk1 then
    * vmk2.
    */
   @type("HostSystem")
   public IscsiMigrationStatusInfo getIscsiMigrationInfo(
         ManagedObjectReference hostRef, IscsiMigrationSpec iscsiSpec) throws Exception {
      IscsiMigrationStatusInfo migrationInfo = new IscsiMigrationStatusInfo();

      // hostRef is set first, so even the early unsupported return identifies the host.
      migrationInfo.hostRef = hostRef;
      ManagedObjectReference iscsiManagerRef = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");
      if (iscsiManagerRef == null) {
         // Without an iSCSI manager the host does not support iSCSI port binding
         migrationInfo.isIscsiPortBindingSupported = false;
         return migrationInfo;
      }

      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiManagerRef);

      if (iscsiManager == null) {
         migrationInfo.isIscsiPortBindingSupported = false;
      } else {
         migrationInfo.isIscsiPortBindingSupported = true;
         // Retrieve pnic dependency (i.e. what vnic depends on the pnics which will be
         // migrated)
         if (!ArrayUtils.isEmpty(iscsiSpec.pnicDevices)) {
            // These dependencies stay null when no physical NICs are being migrated. When present,
            // they are the first place searched for each bound virtual NIC's physical NIC.
            migrationInfo.pnicMigrationDependency = iscsiManager
                     .queryMigrationDependencies(iscsiSpec.pnicDevices);
         }

         List<VnicIscsiStatusInfo> vnicInfoList = new ArrayList<VnicIscsiStatusInfo>();
         // A TreeSet merges both lists, drops duplicates and sorts by name, so a NIC named in both
         // lists is queried only once.
         Set<String> vnicSet = new TreeSet<String>();
         if (iscsiSpec.vnicDevices != null) {
            Collections.addAll(vnicSet, iscsiSpec.vnicDevices);
         }

         if (iscsiSpec.vnicDevicesToRemove != null) {
            Collections.addAll(vnicSet, iscsiSpec.vnicDevicesToRemove);
         }

         if (!vnicSet.isEmpty()) {
            // Retrieve dependency for pnics which are not migrated (but their vnics are migrated to
            // another pnic hence probably the dependency will just change)
            IscsiManager.IscsiMigrationDependency unchagedPnicDependency = null;
            if (!ArrayUtils.isEmpty(iscsiSpec.unchangedPnicDevices)) {
               unchagedPnicDependency = iscsiManager
                     .queryMigrationDependencies(iscsiSpec.unchangedPnicDevices);
            }

            for (String vnic : vnicSet) {
               VnicIscsiStatusInfo vnicStatusInfo = new VnicIscsiStatusInfo();
               vnicStatusInfo.vnicDevice = vnic;
               // Each NIC starts as unbound and is added to the list before its status query, so
               // unbound NICs still appear in the report.
               vnicStatusInfo.isIscsiPortBound = false;
               vnicInfoList.add(vnicStatusInfo);

               // Check for possible error, NULL result means that the port is NOT bound to a vnic
               IscsiManager.IscsiStatus iscsiStatus = iscsiManager.queryVnicStatus(vnic);
               if (iscsiStatus != null && iscsiStatus.reason != null) {
                  for (Exception ex : iscsiStatus.reason) {
                     // Any IscsiFaultVnicInUse among the reasons marks the NIC as bound; other
                     // reasons leave it unbound.
                     if ((Object) ex instanceof IscsiFaultVnicInUse) {
                        vnicStatusInfo.isIscsiPortBound = true;
                     }
                  }
               }

               // Not nessesary to check for a dependency change if it is not bound to a pnic
               if (vnicStatusInfo.isIscsiPortBound) {
                  // Try to get the dependency from the list with changed dependent pnics (i.e.
                  // dependencies which will be changed by the migration)
                  vnicStatusInfo.pnicDevice = getBoundPnic(vnic,
                        migrationInfo.pnicMigrationDependency);

                  // If the dependency is not in the list with changed dependent pnics get it from
                  // the list with unchanged dependent pnics
                  if (StringUtils.isEmpty(vnicStatusInfo.pnicDevice)) {
                     // When neither dependency has an entry for this NIC, pnicDevice stays null or
                     // empty even though the NIC is marked bound.
                     vnicStatusInfo.pnicDevice = getBoundPnic(vnic, unchagedPnicDependency);
                  }
               }
            }
         }

         // When no virtual NIC was listed, vnicIscsiStatus is not assigned at all rather than
         // being set to an empty array.
         if (vnicInfoList.size() > 0) {
            migrationInfo.vnicIscsiStatus = vnicInfoList
                  .toArray(new VnicIscsiStatusInfo[vnicInfoList.size()]);
         }

      }
      return migrationInfo;
   }

   /**
    * Returns the physical NIC of the first non-null entry whose vnicDevice equals the given name.
    * An empty name, a null dependency, an empty entry list or no match gives null. Example:
    * entries [(vmk1, vmnic0), (vmk1, vmnic1)] with vmk1 give vmnic0.
    */
   private String getBoundPnic(String vnicDevice,
         IscsiManager.IscsiMigrationDependency migrationDependency) {

      if (StringUtils.isEmpty(vnicDevice)
            || migrationDependency == null
            || ArrayUtils.isEmpty(migrationDependency.dependency)) {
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
