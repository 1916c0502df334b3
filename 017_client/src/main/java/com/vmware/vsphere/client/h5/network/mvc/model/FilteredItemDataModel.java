/*
 * One listed item as reference and name. hostConnectionState is a plain String, not the typed
 * enum.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class FilteredItemDataModel {

   public ManagedObjectReference moRef;
   public String name;
   // Applicable for Host objects only
   public String hostConnectionState;
}
