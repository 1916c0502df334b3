package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Property provider for virtual machine that is created from checked out
 * library item - CheckedOutVm
 */
public class CheckoutVmPropertyProvider {

   /**
    * Item UUID and item version are read from the VM config; checkedOutFromVmTemplate matches a
    * template only when both are equal.
    */
   private static final String PROPERTY_LIBRARY_ITEM = "VirtualMachine/config/contentLibItemInfo/"
         + "contentLibraryItemUuid";
   private static final String PROPERTY_LBRARY_ITEM_VERSION = "VirtualMachine/config/contentLibItemInfo/"
         + "contentLibraryItemVersion";
   private static final String PROPERTY_TEMPLATE = "VirtualMachine/config/template";
   private static final String PROPERTY_NAME = "name";
   private static final String PROPERTY_LBRARY = "library";
   private static final String PROPERTY_LBRARY_NAME = "libraryName";
   private static final String PROPERTY_ID = "id";

   private final QueryService _queryService;

   /**
    * The query service is fetched once and reused by both property providers.
    */
   public CheckoutVmPropertyProvider(QueryServiceFactory qsFactory) {
      this._queryService = qsFactory.getQueryService();
   }

   /**
    * Checks if the VM that is passed as source for the derived property is
    * checked out from content library or not.
    */
   @DerivedProperty("VirtualMachine/isCheckedOutVM")
   public static boolean isCheckedOutVM(
         @SourceProperty(PROPERTY_LIBRARY_ITEM) String contentLibraryItemUuid,
         @SourceProperty(PROPERTY_TEMPLATE) Boolean isTemplate) {
      // A VM carrying a library item UUID counts as checked out; a template carrying one is the
      // library's template itself.
      return contentLibraryItemUuid != null && !Boolean.TRUE.equals(isTemplate);
   }

   /**
    * Retrieves and calculates the content library item uri of the VM.
    */
   @DerivedProperty("VirtualMachine/sourceContentLibraryItemUri")
   public static URI getSourceContentLibraryItemUri(
         @SourceProperty(PROPERTY_LIBRARY_ITEM) String contentLibraryItemUuid,
         @SourceProperty("VirtualMachine/@instanceUuid") String serverGuid) {
      // The second argument comes from VirtualMachine/@instanceUuid; a null item UUID reaches
      // createUri unchanged.
      return VapiUriSchemeUtil.createUri("com.vmware.content.library.Item", contentLibraryItemUuid, serverGuid);
   }

   /**
    * Check-in needs a library item link and a powered-off VM. A null power state yields false,
    * because equals on poweredOff returns false for null.
    */
   @DerivedProperty("VirtualMachine/canCheckin")
   public static boolean getCanCheckin(
         @SourceProperty(PROPERTY_LIBRARY_ITEM) String itemId,
         @SourceProperty("VirtualMachine/runtime/powerState") VirtualMachine.PowerState powerState) {

      return itemId != null
            && VirtualMachine.PowerState.poweredOff.equals(powerState);
   }

   /**
    * Retrieves and calculates the content library item name and reference of
    * the Checkout VM's library item's latest template.
    */
   @PropertyProvider("VirtualMachine/checkedOutFromVmTemplate")
   public Map<String, ManagedObjectReference> getCheckedOutFromVmTemplate(
         ManagedObjectReference vmRef) {

      // Check if the VM is part of VC inventory.
      ResultSet rs =
            _queryService
                  .select(PROPERTY_LIBRARY_ITEM,
                        PROPERTY_LBRARY_ITEM_VERSION)
                  .from(VirtualMachine.class.getSimpleName())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate("@modelKey",
                              PropertyPredicate.ComparisonOperator.EQUAL, vmRef),
                        new PropertyPredicate(PROPERTY_TEMPLATE,
                              PropertyPredicate.ComparisonOperator.EQUAL, false)).fetch();

      // If not and item/content library not found
      if (rs.getItems().isEmpty()) {
         // The query filters out templates, so a template passed as vmRef also ends here.
         return null;
      }

      // Find item/content library for the VM.
      ResourceItem libraryItem = rs.getItems().get(0);
      String libraryItemUri =
            libraryItem.get(PROPERTY_LIBRARY_ITEM);
      String libraryItemLatestVersion =
            libraryItem.get(PROPERTY_LBRARY_ITEM_VERSION);

      // Without both UUID and version no template can be matched, so the result stays empty.
      if (libraryItemUri == null || libraryItemLatestVersion == null) {
         return null;
      }

      // Find the template with the same library item and version as this VM.
      ResultSet rsTemplate =
            _queryService
                  .select("@modelKey", PROPERTY_NAME)
                  .from(VirtualMachine.class.getSimpleName())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(PROPERTY_LIBRARY_ITEM,
                              PropertyPredicate.ComparisonOperator.EQUAL, libraryItemUri),
                        new PropertyPredicate(PROPERTY_LBRARY_ITEM_VERSION,
                              PropertyPredicate.ComparisonOperator.EQUAL, libraryItemLatestVersion),
                        new PropertyPredicate(PROPERTY_TEMPLATE,
                              PropertyPredicate.ComparisonOperator.EQUAL, true)).fetch();

      // If no template has this item UUID and version, the result is null rather than an empty
      // map.
      if (rsTemplate.getItems().isEmpty()) {
         return null;
      }

      // Take the first matching template.
      ResourceItem latestTemplateItem = rsTemplate.getItems().get(0);

      String templateName = latestTemplateItem.get(PROPERTY_NAME);
      ManagedObjectReference templateRef =
            latestTemplateItem.get("@modelKey");

      // One-entry map: template name as key, template reference as value.
      Map<String, ManagedObjectReference> resp = new HashMap<String, ManagedObjectReference>();
      resp.put(templateName, templateRef);

      return resp;
   }

   /**
    * Retrieves the uri of the item in the library, the library uri and the
    * library name for particular VM.
    */
   @PropertyProvider("VirtualMachine/managedByLibrary")
   public Map<String, Object> getManagedByLibrary(ManagedObjectReference vmRef) {
      // Check if the VM is a template in VC inventory.
      ResultSet vmProperiesRs =
            _queryService
                  .select(PROPERTY_LIBRARY_ITEM)
                  .from(VirtualMachine.class.getSimpleName())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate("@modelKey",
                              PropertyPredicate.ComparisonOperator.EQUAL, vmRef),
                        new PropertyPredicate(PROPERTY_TEMPLATE,
                              PropertyPredicate.ComparisonOperator.EQUAL, true)).fetch();
      // If not, return null no information about item/content library
      // is found for this VM
      if (vmProperiesRs.getItems().isEmpty()) {
         // Only templates match here, the opposite filter to checkedOutFromVmTemplate, so a
         // checked-out VM gets null.
         return null;
      }

      // Check if the item for the VM is still part of any item library.
      ResourceItem vmPropsItem = vmProperiesRs.getItems().get(0);
      String libraryItemId = vmPropsItem.get(PROPERTY_LIBRARY_ITEM);

      // If not return null
      if (libraryItemId == null) {
         // A template with no item UUID is not managed by any library.
         return null;
      }

      // Find the library the library item is part of.
      ResultSet libraryItemPropertiesRs =
            _queryService
                  .select(PROPERTY_LBRARY,
                        PROPERTY_LBRARY_NAME)
                  .from("com.vmware.content.library.Item")
                  .where(PROPERTY_ID,
                        PropertyPredicate.ComparisonOperator.EQUAL, libraryItemId).fetch();

      // If content library not found return null it has been deleted.
      if (libraryItemPropertiesRs.getItems().isEmpty()) {
         // No item row means the library item or its library no longer exists.
         return null;
      }

      ResourceItem libraryItemPropertiesItem =
            libraryItemPropertiesRs.getItems().get(0);
      String libraryName = libraryItemPropertiesItem.get(PROPERTY_LBRARY_NAME);
      URI contentLibraryUri =
            libraryItemPropertiesItem.get(PROPERTY_LBRARY);
      // The item URI is the result key, not one of the selected properties.
      URI libraryItemUri = libraryItemPropertiesItem.getKey();

      Map<String, Object> resp = new HashMap<String, Object>();
      // Result keys are the property's output fields; renaming one changes what consumers receive.
      resp.put("libraryItemUri", libraryItemUri);
      resp.put("libraryUri", contentLibraryUri);
      resp.put("libraryName", libraryName);

      return resp;
   }
}
