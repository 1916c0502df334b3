/*
 * Performs datacenter changes on a vCenter server: it creates a datacenter inside a folder, and it
 * creates, updates or destroys the IP pools of a datacenter through that server's IpPoolManager.
 * Each public method packs its outcome into an OperationResult. The entity is the parent or
 * datacenter, and the new object or the affected networks go into result or effect. Any exception
 * raised during the work is caught, logged and turned into a method fault in the error field. Only
 * null arguments to the IP pool methods are thrown to the caller. The data service is used to pick
 * default names and to wait for search indexing after a creation.
 */
package com.vmware.vsphere.client.datacenter.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.IpPoolManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.datacenter.DatacenterInfo;
import com.vmware.vsphere.client.datacenter.IpPoolRemovalSpec;
import com.vmware.vsphere.client.datacenter.IpPoolUpdateSpec;
import com.vmware.vsphere.client.mixed.NameUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatacenterMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(DatacenterMutationProvider.class);

   private static final String RESOURCE_BUNDLE_NAME = "DatacenterService";

   /**
    * Supplied once by the constructor and used both for unique-name lookup and for waiting until a
    * new datacenter is searchable.
    */
   private DataService _dataService;

   public DatacenterMutationProvider(DataService dataService) {
      this._dataService = dataService;
   }

   /**
    * The parent folder is validated first, so an invalid parent fails before any name is
    * generated; that failure ends up in opResult.error rather than being thrown.
    */
   public OperationResult add(DatacenterInfo spec) {
      OperationResult opResult = new OperationResult();
      try {
         Folder folder = getParent(spec);
         // A null or empty name is replaced by the localized default made unique among the names
         // under spec.parent; the generated name is written back into spec.
         if (spec.name == null || spec.name.length() == 0) {
            String defaultName = getLocalizedString("datacenter.defaultName");
            spec.name = NameUtil.getUniqueName(spec.parent, defaultName, _dataService);
         }
         // Escaping applies only to the name sent to the server; spec.name keeps the unescaped
         // form.
         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(spec.name);
         ManagedObjectReference newDatacenter = folder.createDatacenter(escapedName);
         // entity holds the parent folder, while result holds the reference to the new datacenter.
         opResult.entity = spec.parent;
         opResult.result = newDatacenter;

         // wait until the system updates the parent folder, so that the client will show the new
         // datacenter
         QueryUtil.waitUntilSearchable(_dataService, newDatacenter, new String[] { "parent" });
      } catch (Exception e) {
         _logger.error("Error when creating datacenter", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Destroys the pool with spec.ipPoolId in dcRef, passing spec.useForce through unchanged; null
    * arguments throw before any server call, and later failures go to result.error.
    */
   public OperationResult apply(ManagedObjectReference dcRef, IpPoolRemovalSpec spec) {
      if (dcRef == null) {
         throw new IllegalArgumentException("Datacenter reference cannot be null");
      }
      if (spec == null) {
         throw new IllegalArgumentException("IpPoolRemovalSpec cannot be null");
      }

      OperationResult result = new OperationResult();
      result.entity = dcRef;
      try {
         // The IpPoolManager is looked up on the vCenter service that owns dcRef, found by the
         // reference's server GUID, so one provider serves references from any connected server.
         String serviceGuid = dcRef.getServerGuid();
         VcService vcService = VimSessionUtil.getService(serviceGuid);
         ServiceInstanceContent content = vcService.getServiceInstanceContent();
         ManagedObjectReference managerRef = content.getIpPoolManager();
         IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);
         manager.destroyIpPool(dcRef, spec.ipPoolId, spec.useForce);

      } catch (Exception e) {
         _logger.error("Could not destroy the ipPool with id " + spec.ipPoolId
               + " in datacenter " + ManagedObjectUtil.morefToString(dcRef), e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Creates or updates spec.ipPool depending on spec.action; any other action value makes no
    * server call but still reports the associated networks below.
    */
   public OperationResult apply(ManagedObjectReference dcRef, IpPoolUpdateSpec spec) {
      if (dcRef == null) {
         throw new IllegalArgumentException("Datacenter reference cannot be null");
      }
      if (spec == null) {
         throw new IllegalArgumentException("IpPoolUpdateSpec cannot be null");
      }

      OperationResult result = new OperationResult();
      result.entity = dcRef;
      try {
         String serviceGuid = dcRef.getServerGuid();
         VcService vcService = VimSessionUtil.getService(serviceGuid);
         ServiceInstanceContent content = vcService.getServiceInstanceContent();
         ManagedObjectReference managerRef = content.getIpPoolManager();
         IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);

         if (spec.action == IpPoolUpdateSpec.IpPoolUpdateAction.update) {
            manager.updateIpPool(dcRef, spec.ipPool);
         } else if (spec.action == IpPoolUpdateSpec.IpPoolUpdateAction.create) {
            manager.createIpPool(dcRef, spec.ipPool);
         }

         // Networks come from the submitted spec, not from the server. Example: a pool with two
         // associations yields an effect whose affectedEntites holds those two network references
         // in the same order.
         IpPool.Association[] associations = spec.ipPool.networkAssociation;
         // Report the networks associated with the pool as affected entities.
         if (!ArrayUtil.isNullOrEmpty(associations)) {
            ArrayList<Object> affectedEntities = new ArrayList<Object>();
            for (IpPool.Association assoc : associations) {
               ManagedObjectReference network = assoc.network;
               affectedEntities.add(network);
            }

            OperationEffect effect = new OperationEffect();
            effect.affectedEntites = affectedEntities.toArray();

            result.effect = effect;
         }

      } catch (Exception e) {
         // The verb in the message comes from spec.action, so every action other than create is
         // logged as update.
         _logger.error("Could not "
               + (spec.action == IpPoolUpdateSpec.IpPoolUpdateAction.create ? "create" : "update") + " the ipPool "
               + spec.ipPool.name + " in datacenter " + ManagedObjectUtil.morefToString(dcRef), e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Resolves dInfo.parent to a Folder and accepts it only if Datacenter is among its child types.
    * A null lookup or a folder without that child type throws IllegalArgumentException with the
    * localized invalid-parent message.
    */
   private Folder getParent(DatacenterInfo dInfo) throws Exception {
      Folder folder = (Folder) ManagedObjectUtil.getManagedObject(dInfo.parent);
      String errorMessage = null;
      if (folder == null) {
         errorMessage = getLocalizedString("error.invalidDatacenterParent");
         throw new IllegalArgumentException(errorMessage);
      }
      Boolean dcSupported = false;
      TypeName[] childTypes = folder.getChildType();
      for (TypeName childType : childTypes) {
         if (Datacenter.class.getName().equals(childType.getName())) {
            dcSupported = true;
            break;
         }
      }
      if (!dcSupported) {
         errorMessage = ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
               "error.invalidDatacenterParent", this.getClass().getClassLoader());
         throw new IllegalArgumentException(errorMessage);
      }
      return folder;
   }

   /**
    * Reads the key from the DatacenterService bundle through this class's class loader.
    */
   private String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, this.getClass().getClassLoader());
   }
}
