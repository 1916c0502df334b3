/*
 * Builds the model for the host virtual NIC edit dialog when the editHostVnicModel property of a
 * HostSystem is requested. A single query binding fetch loads the host's data and the named
 * adapter is found in it. EditHostVnicModelAdapter then turns that data into four page models:
 * port properties, IPv4, IPv6 and bind-to-pnic. These are assembled into one EditHostVnicModel.
 */
package com.vmware.vsphere.client.h5.network.host.vnic;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditBindToPnicPageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditHostVnicModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditHostVnicModelAdapter;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditHostVnicQueryBinding;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv4PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv6PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditPortPropertiesPageModel;

import org.apache.commons.lang.Validate;

public class EditHostVnicPropertyProvider implements PropertyProviderBean {
   private QueryBindingService _queryBindingService;

   public EditHostVnicPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Served as the editHostVnicModel property in the vnic namespace of a HostSystem; hostRef
    * selects the host and vnicDevice names the adapter being edited.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic",
         property = "editHostVnicModel")
   public EditHostVnicModel getEditHostVnicModel(ManagedObjectReference hostRef,
         String vnicDevice) {

      // A null device fails here with IllegalArgumentException from Validate, before any query
      // runs.
      Validate.notNull(vnicDevice, "vnicDevice is null");

      // get query binding for the edit vnic
      EditHostVnicQueryBinding editHostVnicQueryBinding =
            _queryBindingService.prepare(EditHostVnicQueryBinding.class).fetch(hostRef);
      // The adapter is looked up once and the same VirtualNic is handed to every page builder, so
      // all pages describe the same adapter.
      VirtualNic vnic =
            EditHostVnicModelAdapter.findVirtualNicOrThrow(editHostVnicQueryBinding,
                  vnicDevice);

      // create the sections on the Edit dialog
      EditPortPropertiesPageModel portProperties =
            EditHostVnicModelAdapter.createEditPortPropertiesPageModel(
                  editHostVnicQueryBinding, vnic);
      EditIpv4PageModel ipv4PageModel =
            EditHostVnicModelAdapter.createIpv4PageModel(editHostVnicQueryBinding,
                  vnic);
      EditIpv6PageModel ipv6PageModel =
            EditHostVnicModelAdapter.createIpv6PageModel(editHostVnicQueryBinding,
                  vnic);
      // Unlike the other pages, this one is built from the adapter alone, without the host query
      // data.
      EditBindToPnicPageModel bindToPnicPageModel =
            EditHostVnicModelAdapter.createBindToPnicPageModel(vnic);

      // combine the sections into an Edit Host Vnic Model
      EditHostVnicModel editHostVnicModel = new EditHostVnicModel();
      editHostVnicModel.editPortPropertiesPageModel = portProperties;
      editHostVnicModel.editIpv4PageModel = ipv4PageModel;
      editHostVnicModel.editIpv6PageModel = ipv6PageModel;
      editHostVnicModel.editBindToPnicPageModel = bindToPnicPageModel;

      return editHostVnicModel;
   }
}
