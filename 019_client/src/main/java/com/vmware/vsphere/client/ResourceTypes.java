package com.vmware.vsphere.client;

/**
 * The resource types that have to be defined (in the META-INF/resources folder)
 * with the respected names in order for the library item transfer UI to be
 * correctly served to the client.
 */
public class ResourceTypes {
   /**
    * Fully qualified name for the content library objects
    */
   public static final String LIBRARY = "com.vmware.content.Library";

   /**
    * Fully qualified name for the content library item objects
    */
   public static final String LIBRARY_ITEM = "com.vmware.content.library.Item";

   /**
    * Fully qualified name for the transfer source objects
    */
   public static final String TRANSFER_SOURCE = "com.vmware.vsphere.client.TransferSource";

   /**
    * Fully qualified name for the tag category objects
    */
   public static final String TAG_CATEGORY = "com.vmware.cis.tagging.Category";

   /**
    * Fully qualified name for the tag objects
    */
   public static final String TAG = "com.vmware.cis.tagging.Tag";
}
