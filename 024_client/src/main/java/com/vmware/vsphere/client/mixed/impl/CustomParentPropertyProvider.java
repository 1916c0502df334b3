package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.mixed.CustomParentData;
import com.vmware.vsphere.client.mixed.ManagedEntityParentLocator;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Implementation of the property provider bean that populates ManagedEntity object with
 * custom parent data.
 * 
 */
public class CustomParentPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(CustomParentPropertyProvider.class);


   private ManagedEntityParentLocator parentLocator;

   public CustomParentPropertyProvider(ManagedEntityParentLocator parentLocator) {
      this.parentLocator = parentLocator;
   }

   /**
    * Serves only Folder and ResourcePool objects. Returns null when the locator yields no entry
    * for the object or reports the parent as unrelated, so callers must handle a null result.
    */
   @type(value = "Folder, ResourcePool")
   public CustomParentData getCustomParentData(ManagedObjectReference managedObject) {
      CustomParentData r = null;
      Map<ManagedObjectReference, OperationResult> found = parentLocator
            .locateCustomParents(managedObject);

      // Only the entry keyed by the requested object is read; any other entries in the map are
      // ignored.
      OperationResult mor = found.get(managedObject);

      if (mor != null) {
         // The operation result carries the parent reference in entity and its display name in
         // result.
         ManagedObjectReference customParent = (ManagedObjectReference) mor.entity;
         if (parentLocator.customParentRelated(managedObject, customParent)) {
            if (ComputeResource.class.equals(ManagedObjectUtil.getType(customParent))) {
               // A standalone host is represented by its compute resource;
               // translate the compute resource back to the host.
               customParent = getHostFromComputeResource(customParent);
            }

            r = new CustomParentData();
            // The type is read after any translation, so it matches the returned entity, e.g.
            // HostSystem rather than ComputeResource.
            r.type = customParent.getType();
            r.name = (String) mor.result;
            r.entity = customParent;

         }
      }
      return r;
   }

   /**
    * Retrieve the host of a standalone compute resource or return this mor if this is not possible
    * @param mor the compute resource
    * @return the host, or the given mor
    */
   private static ManagedObjectReference getHostFromComputeResource(ManagedObjectReference mor) {
      try {
         ComputeResource cr = ManagedObjectUtil.getManagedObject(mor);
         Object configInfo = cr.getConfigurationEx();
         // A ConfigInfoEx configuration marks a cluster. Only a non-cluster with at least one host
         // is translated, to its first host; otherwise the input is returned unchanged.
         if (!(configInfo instanceof ConfigInfoEx) && !ArrayUtil.isNullOrEmpty(cr.getHost())) {
            return cr.getHost()[0];
         }
         else {
            _logger.error("Did not expect compute resource to be a cluster");
         }
      } catch (Exception e) {
         // On any failure the input reference is returned, so the caller still gets a parent.
         _logger.error("Failed to retrieve compute resource from MOR " + mor, e);
         return mor;
      }
      return mor;
   }
}
