/*
 * Resolves the distributed virtual switches related to a host or to a distributed virtual
 * portgroup. getRelatedObjects accepts a query whose target type is either name in DVS_TYPES. For
 * a host it lists the switch entries among the direct children of the network folder. For a
 * portgroup it asks HostClientUtil for the owning switch. Failures in either lookup are logged and
 * return null.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * DistributedVirtualSwitchDataAdapter class is responsible for implementing the <br>
 * PortGroup -- Distributed Virtual Switch <br>
 * Host System -- Distributed Virtual Switch
 *
 */
@type("DistributedVirtualSwitch")
public class DistributedVirtualSwitchDataAdapter extends
                                                 HostClientDataAdapterBase implements
                                                                   DataProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(DistributedVirtualSwitchDataAdapter.class);

   /**
    * Holds the DistributedVirtualSwitch and VmwareDistributedVirtualSwitch type names. They are
    * used both to accept a query's target type and to pick switch children out of the network
    * folder.
    */
   private static final String[] DVS_TYPES = {
                              DistributedVirtualSwitch.class.getSimpleName(),
                              VmwareDistributedVirtualSwitch.class
                                    .getSimpleName()
         };


   public DistributedVirtualSwitchDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // The casts need a RelationalConstraint wrapping an ObjectIdentityConstraint on a
      // ManagedObjectReference, or they throw before the target type is checked.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint)relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = (ManagedObjectReference)identityConstraint.target;

      List<String> dvsNames = Arrays.asList(DVS_TYPES);

      if (!dvsNames.contains(relConstraint.targetType)) {
         return managedObjRefs;
      }

      // A host query does not inspect the given host; the answer comes from the network folder
      // alone. Related types other than host and portgroup leave the result null.
      if (HostSystem.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getDvs();
      } else if (DistributedVirtualPortgroup.class.getSimpleName().equals(
                                                                         relatedObject
                                                                               .getType())) {
         managedObjRefs = getDvsFromDvpg(relatedObject);
      }

      return managedObjRefs;
   }

   private ManagedObjectReference[] getDvsFromDvpg(ManagedObjectReference relatedObject) {
      if (_logger.isInfoEnabled()) {
         _logger.info("Handling the pg-dvs relation.");
      }
      try {
         ManagedObjectReference switchRef = HostClientUtil
               .getDvsFromDvpg(relatedObject);
         // Wraps the switch that owns the portgroup in a one-element array.
         return new ManagedObjectReference[] { switchRef };
      } catch (Exception e) {
         _logger.error("Error occured while handling pg-dvs/pg-dvs relation.");
      }
      return null;
   }

   private ManagedObjectReference[] getDvs() {
      if (_logger.isInfoEnabled()) {
         _logger.info("Handling the host-dvs relation.");
      }
      ArrayList<ManagedObjectReference> moRefList = new ArrayList<>();
      try {
         // The folder reference is the fixed HostClientTypes.NETWORK_FOLDER, so the host in the
         // query plays no part in the lookup.
         ManagedObjectReference nwfolderMor = HostClientTypes.NETWORK_FOLDER;
         Folder folderRef = (Folder) ManagedObjectUtil.getManagedObject(nwfolderMor);

         ManagedObjectReference[] mors = folderRef.getChildEntity();
         // Only direct children are scanned. For example, a child typed
         // VmwareDistributedVirtualSwitch is kept, while a Network child or a nested Folder is
         // skipped.
         if (!ArrayUtil.isNullOrEmpty(mors)) {
            List<String> dvsNames = Arrays.asList(DVS_TYPES);
            for (ManagedObjectReference mor : mors) {
               if (dvsNames.contains(mor.getType())) {
                  moRefList.add(mor);
               }
            }
         }
         // A null or empty child list, or one with no switches, gives an empty array rather than
         // null.
         return moRefList.toArray(new ManagedObjectReference[moRefList.size()]);
      } catch (Exception e) {
         _logger.error("Error occured while handling pg-dvs/pg-dvs relation.");
      }
      return null;
   }
}
