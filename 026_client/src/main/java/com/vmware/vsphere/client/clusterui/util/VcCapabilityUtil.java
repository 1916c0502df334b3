/*
 * Fetches a vCenter's capability data through the query service. It selects the two capability
 * properties of the ServiceInstance whose model key matches a reference built from the server
 * GUID. It returns null when there is no result set or no items. Otherwise it copies the first
 * item's two properties into a new VcCapability.
 */
package com.vmware.vsphere.client.clusterui.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.VcCapability;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class VcCapabilityUtil {

   private static final String SERVICE_INSTANCE_CAPABILITY_DS_PROPERTY = "capability";
   private static final String SERVICE_INSTANCE_CAPABILITY_VSAN_MAX_DS_PROPERTY =
         "capability.vsanMaxSupported";

   public static VcCapability getCapability(QueryService queryService, String serverGuid) {

      // Both the reference type and value are the simple class name "ServiceInstance", and the
      // GUID identifies the server.
      ManagedObjectReference serviceInstanceRef =
            new ManagedObjectReference(ServiceInstance.class.getSimpleName(),
                  ServiceInstance.class.getSimpleName(), serverGuid);
      ResultSet resultSet =
            queryService.select(new String[] {
                  SERVICE_INSTANCE_CAPABILITY_DS_PROPERTY,
                  SERVICE_INSTANCE_CAPABILITY_VSAN_MAX_DS_PROPERTY })
                  .from(new String[] { ServiceInstance.class.getSimpleName() })
                  .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
                        serviceInstanceRef).fetch();

      if (resultSet == null) {
         return null;
      }

      List<ResourceItem> resultItems = resultSet.getItems();
      if (CollectionUtils.isEmpty(resultItems)) {
         return null;
      }

      VcCapability vcCapability = new VcCapability();

      // Only the first item is read, and both values are cast directly, so a property of another
      // type throws ClassCastException.
      vcCapability.capability =
            (Capability) resultItems.get(0).get(SERVICE_INSTANCE_CAPABILITY_DS_PROPERTY);
      vcCapability.vsanMaxSupported =
            (Boolean) resultItems.get(0).get(SERVICE_INSTANCE_CAPABILITY_VSAN_MAX_DS_PROPERTY);
      return vcCapability;
   }

}
