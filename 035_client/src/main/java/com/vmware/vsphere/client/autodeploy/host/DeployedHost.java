package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * An object that represents a host that is managed by Auto Deploy.
 * It is used to communicate the host name and its associated objects
 * with the client.
 */
@data
public class DeployedHost extends DataObjectImpl {

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The managed object reference of the host.
    */
   public ManagedObjectReference host;

   /**
    * The host name.
    */
   public String hostName;

   /**
    * The managed object reference of the location where the host is registered in vCenter.
    */
   public ManagedObjectReference location;

   /**
    * The name of the location where the host is registered.
    */
   public String locationName;

   /**
    * The managed object reference of the host profile that is assigned to the host.
    */
   public ManagedObjectReference hostProfile;

   /**
    * The name of the host profile.
    */
   public String hostProfileName;

   /**
    * The managed object reference of the PXE profile.
    */
   public ManagedObjectReference pxeProfile;

   /**
    * The name of the PXE profile.
    */
   public String pxeProfileName;

   /**
    * The managed object reference of the script bundle.
    */
   public ManagedObjectReference scriptBundle;

   /**
    * The name of the script bundle.
    */
   public String scriptBundleName;
}
