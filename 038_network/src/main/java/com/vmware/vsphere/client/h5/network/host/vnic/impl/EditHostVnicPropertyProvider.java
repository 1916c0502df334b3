/*
 * Provides the edit-VMkernel-adapter model as a data-service property of a HostSystem. For a host
 * and device name it fetches host query data, finds the NIC and looks up its distributed port
 * group with a query. When that group is found, it also fetches MTU data for it.
 * EditHostVnicModelAdapter then builds the four page models, which are put into one
 * EditHostVnicModel.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditBindToPnicPageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditHostVnicModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv4PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv6PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditPortPropertiesPageModel;

import org.apache.commons.lang.Validate;

/**
 *  Model property provider for Edit Host VMKernel Adapter wizard
 */
public class EditHostVnicPropertyProvider implements PropertyProviderBean {

   /**
    * Property names queried on DistributedVirtualPortgroup objects; the lookup matches on key and
    * switch UUID and reads the NSX flag.
    */
   private static final String IS_NSX_PORTGROUP_PROPERTY = "isNsxPortgroup";
   private static final String PORTGROUP_KEY_PROPERTY = "key";
   private static final String PORTGROUP_DVS_UUID_PROPERTY = "dvsUuid";

   /**
    * Injected through the constructor. The binding service fetches typed query bindings, and the
    * query service runs the port group lookup.
    */
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;

   public EditHostVnicPropertyProvider(QueryBindingService queryBindingService, QueryService queryService) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Exposed under the "vnic" namespace as "editHostVnicModel". Throws IllegalArgumentException
    * when the device name is null or no NIC on the host matches it.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "editHostVnicModel")
   public EditHostVnicModel getEditHostVnicModel(ManagedObjectReference hostRef, String vnicDevice) {
      Validate.notNull(vnicDevice, "vnicDevice is null");

      EditHostVnicQueryBinding editHostVnicQueryBinding =
         _queryBindingService.prepare(EditHostVnicQueryBinding.class).fetch(hostRef);
      VirtualNic virtualNic = EditHostVnicModelAdapter.findVirtualNicOrThrow(editHostVnicQueryBinding, vnicDevice);

      DvpgNsxData dvpgData = getDvpgNsxData(virtualNic);

      // MTU data is fetched only when a port group was resolved. NICs without one get a null
      // binding, and the port page keeps its default MTU range.
      VnicMtuQueryBinding vnicMtuQueryBinding = null;
      if (dvpgData != null && dvpgData.dvpgRef != null) {
         vnicMtuQueryBinding = _queryBindingService.prepare(VnicMtuQueryBinding.class).fetch(dvpgData.dvpgRef);
      }

      EditPortPropertiesPageModel editPortPropertiesPageModel =
         EditHostVnicModelAdapter.createEditPortPropertiesPageModel(editHostVnicQueryBinding, vnicMtuQueryBinding, virtualNic);

      EditIpv4PageModel editIpv4PageModel = EditHostVnicModelAdapter.createIpv4PageModel(editHostVnicQueryBinding, virtualNic);
      EditIpv6PageModel editIpv6PageModel = EditHostVnicModelAdapter.createIpv6PageModel(editHostVnicQueryBinding, virtualNic);
      // The binding page receives the port group reference only for NSX port groups; for other
      // groups it gets null even though the reference is known.
      ManagedObjectReference dvpgRef = (dvpgData != null && dvpgData.isNsxPortgroup) ? dvpgData.dvpgRef : null;
      EditBindToPnicPageModel editBindToPnicPageModel = EditHostVnicModelAdapter.createBindToPnicPageModel(virtualNic, dvpgRef);

      EditHostVnicModel editHostVnicModel = new EditHostVnicModel();
      editHostVnicModel.editPortPropertiesPageModel = editPortPropertiesPageModel;
      editHostVnicModel.editIpv4PageModel = editIpv4PageModel;
      editHostVnicModel.editIpv6PageModel = editIpv6PageModel;
      editHostVnicModel.editBindToPnicPageModel = editBindToPnicPageModel;

      return editHostVnicModel;
   }

   /**
    * Returns null when the NIC has no distributed port with both a port group key and a switch
    * UUID. Returns an object with false and null when the query matches nothing. Otherwise it
    * reads the first matching row.
    */
   private DvpgNsxData getDvpgNsxData(VirtualNic virtualNic) {
      if (virtualNic.spec != null && virtualNic.spec.distributedVirtualPort != null &&
         virtualNic.spec.distributedVirtualPort.portgroupKey != null &&
         virtualNic.spec.distributedVirtualPort.switchUuid != null) {
         DvpgNsxData dvpgNsxData = new DvpgNsxData();
         ResultSet dvpgResult = _queryService.select("@modelKey", IS_NSX_PORTGROUP_PROPERTY)
            .from(DistributedVirtualPortgroup.class.getSimpleName())
            .where(LogicalOperator.AND,
               new PropertyPredicate(PORTGROUP_KEY_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                  virtualNic.spec.distributedVirtualPort.portgroupKey),
               new PropertyPredicate(PORTGROUP_DVS_UUID_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                  virtualNic.spec.distributedVirtualPort.switchUuid))
            .fetch();

         if (!dvpgResult.getItems().isEmpty()) {
            dvpgNsxData.isNsxPortgroup =
               (Boolean) dvpgResult.getItems().get(0).get(IS_NSX_PORTGROUP_PROPERTY);

            dvpgNsxData.dvpgRef =
               (ManagedObjectReference) dvpgResult.getItems().get(0).get("@modelKey");
         }
         return dvpgNsxData;
      }

      return null;
   }

   /**
    * Holds the port group reference and the NSX flag from one lookup. It is an inner, non-static
    * class, so instances are tied to the provider.
    */
   public class DvpgNsxData {
      public boolean isNsxPortgroup;
      public ManagedObjectReference dvpgRef;
   }
}
