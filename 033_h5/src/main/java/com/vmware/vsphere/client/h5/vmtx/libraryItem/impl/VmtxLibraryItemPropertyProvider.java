/*
 * Resolves the virtual machine behind a VMTX content library item. getMorIdOfVmtx queries the VMTX
 * template info for the item with the given id, then converts the first row's vmTemplate value
 * into a VirtualMachine ManagedObjectReference. The query service is fetched once from the factory
 * at construction and reused for every lookup. A missing row, an empty value or a value that does
 * not split into exactly two parts yields null.
 */
package com.vmware.vsphere.client.h5.vmtx.libraryItem.impl;

import static com.vmware.vsphere.client.h5.utils.Constants.LIBRARY_ITEM_DATA_MODEL;
import static com.vmware.vsphere.client.h5.utils.Constants.VMTX_TEMPLATE_INFO_DATA_MODEL;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;

import java.net.URI;

import org.apache.commons.lang.Validate;

public class VmtxLibraryItemPropertyProvider implements PropertyProviderBean {

   private final DataService _dataService;
   private QueryService _queryService;

   public VmtxLibraryItemPropertyProvider(
         DataService dataService,
         QueryServiceFactory queryServiceFactory) {

      Validate.notNull(dataService, "dataService is null");

      this._dataService = dataService;
      // The factory itself is not validated, so a null factory fails here with a
      // NullPointerException.
      this._queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Get managed object reference id of VM associated to specified library content item.
    * 
    * @param objRef
    *           The content library item URI.
    * @return VM managed object reference associated to specified item or null if none is found.
    */
   @type("com.vmware.content.library.Item")
   public ManagedObjectReference getMorIdOfVmtx(URI objRef) {

      // Joins the library item and VMTX info models, filters on the item id and selects only the
      // vmTemplate property.
      ResultSet libraryItemsResult = _queryService
            .select(new String[] {
                  VMTX_TEMPLATE_INFO_DATA_MODEL + "/" + "vmTemplate" })
            .from(new String[] { LIBRARY_ITEM_DATA_MODEL, VMTX_TEMPLATE_INFO_DATA_MODEL })
            .where(new PropertyPredicate[] {
                  new PropertyPredicate("id", PropertyPredicate.ComparisonOperator.EQUAL, objRef) }).fetch();

      if (libraryItemsResult != null && !libraryItemsResult.getItems().isEmpty()) {
         // Only the first row is used; any further rows for the same id are ignored.
         ResourceItem item = libraryItemsResult.getItems().get(0);
         return convertVmIdToManagedObject(item);
      }
      return null;
   }

   private ManagedObjectReference convertVmIdToManagedObject(ResourceItem item) {
      if (!item.getPropertyValues().isEmpty()) {
         Object firstItem = item.getPropertyValues().get(0);
         if (firstItem != null && !firstItem.toString().isEmpty()) {
            // The value must contain exactly one colon: "x:y" gives parts x and y, passed in that
            // order to the reference, while "x" or "x:y:z" gives one or three parts and returns
            // null.
            String[] parts = firstItem.toString().split(":");
            if (parts.length == 2) {
               return new ManagedObjectReference(VM_TYPE, parts[0], parts[1]);
            }
         }
      }
      return null;
   }

   private static final String VM_TYPE = "VirtualMachine";
}
