/*
 * Defines shared ManagedObjectReference constants, each pairing a managed object type name with a
 * fixed identifier string. They cover folders, the datacenter, the compute resource, the root
 * resource pool and several host system objects.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostClientTypes {
   /**
    * The type name comes from getSimpleName of the binding class, so it follows that class's
    * simple name.
    */
   public static final ManagedObjectReference NETWORK_FOLDER = new ManagedObjectReference(Folder.class.getSimpleName(), "ha-folder-network");
   public static final ManagedObjectReference VM_FOLDER = new ManagedObjectReference(Folder.class.getSimpleName(), "ha-folder-vm");

   public static final ManagedObjectReference DATASTORE_FOLDER = new ManagedObjectReference(Folder.class.getSimpleName(), "ha-folder-datastore");
   public static final ManagedObjectReference DATACENTER = new ManagedObjectReference(Datacenter.class.getSimpleName(), "ha-datacenter");
   public static final ManagedObjectReference COMPUTE_RESOURCE = new ManagedObjectReference(ComputeResource.class.getSimpleName(), "ha-compute-res");
   public static final ManagedObjectReference RESOURCE_POOL = new ManagedObjectReference(ResourcePool.class.getSimpleName(), "ha-root-pool");
   /**
    * From here on the type names are literal strings rather than derived from a binding class, so
    * renaming a class does not change them.
    */
   public static final ManagedObjectReference CERTIFICATE_MANAGER = new ManagedObjectReference("HostCertificateManager", "ha-certificate-manager");
   public static final ManagedObjectReference STORAGE_SYSTEM = new ManagedObjectReference("HostStorageSystem", "storageSystem");
   public static final ManagedObjectReference DIAGNOSTIC_SYSTEM = new ManagedObjectReference("HostDiagnosticSystem", "diagnosticsystem");
   public static final ManagedObjectReference DATASTORE_SYSTEM = new ManagedObjectReference("HostDatastoreSystem", "ha-datastoresystem");
   public static final ManagedObjectReference VSAN_SYSTEM = new ManagedObjectReference("HostVsanSystem", "vsanSystem");
}
