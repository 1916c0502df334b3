/*
 * Resolves the WSDL type name of each vSphere managed-object binding class by reading its wsdlName
 * annotation, and exposes each result as a String constant. The names are computed once, when the
 * class is initialized, so callers compare against plain strings instead of reflecting on binding
 * classes themselves.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * A class that stores the WSDL type names of the Mobs that we need to use in VCDE.
 *
 */
public class VimTypes {

   /**
    * Returns the annotation's value for the given binding class. The assert fires only when
    * assertions are enabled; with them off, a class lacking wsdlName makes getAnnotation return
    * null and the value() call throws NullPointerException.
    */
   public static String getWsdlName(Class<?> vimClass) {
      wsdlName wsdlnameAnnotation = vimClass.getAnnotation(wsdlName.class);
      assert wsdlnameAnnotation != null : "No " + wsdlName.class + " on " + vimClass;
      return wsdlnameAnnotation.value();
   }

   /**
    * The constants are initialized in textual order during static initialization, so a failure in
    * any one of them throws ExceptionInInitializerError and leaves the whole class unusable.
    */
   public static final String DATACENTER = getWsdlName(Datacenter.class);
   public static final String CLUSTER = getWsdlName(ClusterComputeResource.class);
   public static final String COMPUTE_RESOURCE = getWsdlName(ComputeResource.class);
   public static final String FOLDER = getWsdlName(Folder.class);
   public static final String VM = getWsdlName(VirtualMachine.class);
   public static final String VAPP = getWsdlName(VirtualApp.class);
   public static final String TASK = getWsdlName(Task.class);
   public static final String TASK_MANAGER = getWsdlName(TaskManager.class);
   public static final String HOST = getWsdlName(HostSystem.class);
   public static final String DATASTORE = getWsdlName(Datastore.class);
   public static final String RESOURCE_POOL = getWsdlName(ResourcePool.class);
   public static final String NETWORK = getWsdlName(Network.class);
   public static final String OPAQUE_NETWORK = getWsdlName(OpaqueNetwork.class);
   public static final String DISTRIBUTED_VIRTUAL_PORTGROUP = getWsdlName(DistributedVirtualPortgroup.class);
}
