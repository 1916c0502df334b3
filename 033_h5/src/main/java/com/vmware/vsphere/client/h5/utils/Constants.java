package com.vmware.vsphere.client.h5.utils;

/**
 * Data model names and property keys. The VMTX OS key is prefixed with its model name, while the
 * OVF key is a bare "vmTemplate/osDescription" path.
 */
public class Constants {
   /**
    * The library item data model.
    */
   public static final String LIBRARY_ITEM_DATA_MODEL = "com.vmware.content.library.ItemModel";

   /**
    * The OVF template data model.
    */
   public static final String OVF_TEMPLATE_DATA_MODEL = "com.vmware.content.type.ovf.OvfTemplate";

   /**
    * The VMTX template data model.
    */
   public static final String VMTX_TEMPLATE_INFO_DATA_MODEL = "com.vmware.vcenter.vm_template.LibraryItems.Info";

   /**
    * Key of OS description of OVF template model.
    */
   public static final String OVF_TEMPLATE_OS_DESCRIPTION =
      "vmTemplate" + "/" + "osDescription";

   /**
    * Key of OS description of VMTX template model.
    */
   public static final String VMTX_TEMPLATE_OS_DESCRIPTION =
      VMTX_TEMPLATE_INFO_DATA_MODEL + "/" + "guestOsDescription";
}
