/*
 * Derives three datastore reference sets from a virtual machine's single ftCompatibleDatastores
 * source property. The query layer exposes these sets as the relationships used by
 * FtDatastoresInfo. Each method picks one array of that source (secondary disk, secondary config
 * or metadata) and returns the references it contains. Null input at either level gives an empty
 * set rather than null.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FtDatastoresQueryModel {

   /**
    * Uses the secondaryDiskDatastores array; the other two methods repeat this body with a
    * different array.
    */
   @DerivedProperty("VirtualMachine/ftCompatibleDatastoresMors")
   public static Set<ManagedObjectReference> getFtCompatibleDatastoresMors(
         @SourceProperty("VirtualMachine/ftCompatibleDatastores") final VmFtCompatibleDatastores vmFtCompatibleDatastores) {

      if (vmFtCompatibleDatastores == null) {
         // Collections.emptySet is immutable and shared, so callers must not add to the returned
         // set.
         return Collections.emptySet();
      }

      DatastoreInfo[] secondaryDiskDatastores =
            vmFtCompatibleDatastores.secondaryDiskDatastores;

      if (secondaryDiskDatastores == null) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> secondaryDiskDatastoresMors =
            new HashSet<ManagedObjectReference>();

      // A HashSet drops duplicate references, so two entries for the same datastore yield one
      // member, and the input order is not kept.
      for (DatastoreInfo datastoreInfo : secondaryDiskDatastores) {
         // DatastoreInfo holds a datastore summary, and the summary's datastore field is the
         // reference collected here.
         ManagedObjectReference currentDatastoreMor =
               datastoreInfo.getDatastore().getDatastore();
         secondaryDiskDatastoresMors.add(currentDatastoreMor);
      }

      return secondaryDiskDatastoresMors;
   }
   
   /**
    * Same steps as above, applied to secondaryConfigDatastores.
    */
   @DerivedProperty("VirtualMachine/ftConfigCompatibleDatastoresMors")
   public static Set<ManagedObjectReference> getFtConfigCompatibleDatastoresMors(
         @SourceProperty("VirtualMachine/ftCompatibleDatastores") final VmFtCompatibleDatastores vmFtCompatibleDatastores) {

      if (vmFtCompatibleDatastores == null) {
         return Collections.emptySet();
      }

      DatastoreInfo[] configDatastores =
            vmFtCompatibleDatastores.secondaryConfigDatastores;

      if (configDatastores == null) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> secondaryDiskDatastoresMors =
            new HashSet<ManagedObjectReference>();

      for (DatastoreInfo datastoreInfo : configDatastores) {
         ManagedObjectReference currentDatastoreMor =
               datastoreInfo.getDatastore().getDatastore();
         secondaryDiskDatastoresMors.add(currentDatastoreMor);
      }

      return secondaryDiskDatastoresMors;
   }
   
   /**
    * Same steps again, applied to metadataDatastores.
    */
   @DerivedProperty("VirtualMachine/ftMetaCompatibleDatastoresMors")
   public static Set<ManagedObjectReference> getFtMetaCompatibleDatastoresMors(
         @SourceProperty("VirtualMachine/ftCompatibleDatastores") final VmFtCompatibleDatastores vmFtCompatibleDatastores) {

      if (vmFtCompatibleDatastores == null) {
         return Collections.emptySet();
      }

      DatastoreInfo[] metadataDatastores =
            vmFtCompatibleDatastores.metadataDatastores;

      if (metadataDatastores == null) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> secondaryDiskDatastoresMors =
            new HashSet<ManagedObjectReference>();

      for (DatastoreInfo datastoreInfo : metadataDatastores) {
         ManagedObjectReference currentDatastoreMor =
               datastoreInfo.getDatastore().getDatastore();
         secondaryDiskDatastoresMors.add(currentDatastoreMor);
      }

      return secondaryDiskDatastoresMors;
   }
}
