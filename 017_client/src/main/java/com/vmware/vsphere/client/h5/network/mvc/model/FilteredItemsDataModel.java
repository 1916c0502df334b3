/*
 * Wraps a list of FilteredItemDataModel entries in a single Dto.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

@Dto
public class FilteredItemsDataModel {

   public List<FilteredItemDataModel> filteredItemDataModels;
}
