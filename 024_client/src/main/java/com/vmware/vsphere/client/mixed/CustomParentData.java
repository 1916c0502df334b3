package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Class to hold the custom parent information for object.
 */
@data
public class CustomParentData extends DataObjectImpl {

   /**
    * Fixed value. Changing it makes instances serialized earlier fail to deserialize. The entity,
    * type and name fields get no checks here.
    */
   private static final long serialVersionUID = 562025075573970976L;

   /**
    * The parent MoRef. Can be any of the following: ComputeResource, Host, Folder, ResourcePool,
    * VirtualApp or root Folder.
    */
   public ManagedObjectReference entity;

   /**
    * Type of the parent entity. Can be one of the following: "ComputeResource", "Host",
     * "VMFolder", "HostFolder", "StorageFolder", "NetworkFolder", "ResourcePool", "VirtualApp"
     *  or "RootFolder".
    */
   public String type;

   /**
    * Name of the parent. Should only be specified for entities of the following type: "ComputeResource",
    * "Host", "ResourcePool", "VirtualApp" or "RootFolder".
    */
   public String name;

}
