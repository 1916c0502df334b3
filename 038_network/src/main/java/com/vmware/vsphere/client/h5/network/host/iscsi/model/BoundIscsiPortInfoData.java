package com.vmware.vsphere.client.h5.network.host.iscsi.model;

/**
 * Data model containing the bound iSCSI port info items and whether the
 * user has the privileges to see them.
 */
public class BoundIscsiPortInfoData {

   public IscsiPortInfoItem[] portInfoItems;

   /**
    * Whether or not the user has the appropriate privileges.
    */
   public boolean hasPrivileges;

   /**
    * portInfoItems stays null, so callers must check hasPrivileges before reading it.
    */
   public static BoundIscsiPortInfoData newInstanceForNoPrivileges() {
      BoundIscsiPortInfoData result = new BoundIscsiPortInfoData();
      result.hasPrivileges = false;
      return result;
   }

   /**
    * Marks privileges as granted. The items array may be empty but, from the provider, never null.
    */
   public static BoundIscsiPortInfoData newInstance(IscsiPortInfoItem[] portInfoItems) {
      BoundIscsiPortInfoData result = new BoundIscsiPortInfoData();
      result.portInfoItems = portInfoItems;
      result.hasPrivileges = true;
      return result;
   }

}
