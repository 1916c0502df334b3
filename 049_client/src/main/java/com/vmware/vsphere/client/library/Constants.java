package com.vmware.vsphere.client.library;

/**
 * String identifiers for the content library data models and item type. LIBRARY_DATA_MODEL has the
 * same value as LIBRARY_MODEL in LibraryPropertyProvider, so both must change together.
 */
public class Constants {

   /**
    * Data model identifier of the Library model - should be seen as the Data DTO
    */
   public final static String LIBRARY_DATA_MODEL = "com.vmware.content.LibraryModel";
   
   /**
    * Data model identifier of the Library Item model. ItemModel is used for data aggregation and 
    * it's not related to the ContentLibraryItemModel from the UI which is used as data transfers
    * object between the UI layer and the work flows.
    */
   public final static String LIBRARY_ITEM_DATA_MODEL = "com.vmware.content.library.ItemModel";
   
   /**
    * MobJ type of the Content library item ManagedObject
    */
   public final static String LIBRARY_ITEM_TYPE = "com.vmware.content.library.Item";
}
