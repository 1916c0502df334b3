package com.vmware.vsphere.client.library.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.PredicateProperty;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.model.Relationship;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Models the Content Library within the VMODL/Data-Service.
 *
 */
@QueryModel("com.vmware.content.LibraryModel")
public class LibraryExtendedDataModel {

   @Property("com.vmware.content.LibraryModel/type")
   public LibraryModel.LibraryType libraryType;

   /**
    * Follows the items' libraryId back to this library, so one library yields many item keys.
    */
   @Relationship("com.vmware.content.library.ItemModel/libraryId~")
   // Each URI consists of the modelkey of the corresponding item
   @Property("com.vmware.content.library.ItemModel/@modelKey")
   public URI[] libraryItem;

   /** The sizes of the library's items, from which its size is derived. */
   @Relationship("com.vmware.content.library.ItemModel/libraryId~")
   @Property("com.vmware.content.library.ItemModel/size")
   public Long[] itemSizes;

   /**
    * Predicate property filter for local libraries
    *
    * @return Predicate matching libraries of type LOCAL
    */
   @PredicateProperty("com.vmware.content.LibraryModel/isLocalLibrary")
   public static PropertyPredicate getIsLocalLibrary() {
      // Only libraries whose type equals LOCAL match; every other type is excluded.
      return new PropertyPredicate("com.vmware.content.LibraryModel/type",
            PropertyPredicate.ComparisonOperator.EQUAL, "LOCAL");
   }

   /**
    * Derived property for vcenter of library.
    *
    * @return The Folder reference converted from the global vcenter id
    */
   @DerivedProperty("com.vmware.content.LibraryModel/vcenter")
   public static ManagedObjectReference getVcenter(
      @SourceProperty("com.vmware.content.LibraryModel/vcenter") String vcenterId) {
      // The global id is converted into a ManagedObjectReference typed as Folder.
      return CisIdConverter.fromGlobalCisId(vcenterId, "Folder");
   }

   /**
    * Derived property for the size of a library: that of all its items.
    *
    * @return The sum of the sizes of the library's items, in bytes
    */
   @DerivedProperty("com.vmware.content.LibraryModel/fileSizeInBytes")
   public static long getFileSizeInBytes(
         @SourceProperty("com.vmware.content.LibraryModel/itemSizes") Long[] itemSizes) {
      long size = 0;
      for (Long itemSize : itemSizes != null ? itemSizes : new Long[0]) {
         size += itemSize != null ? itemSize : 0;
      }
      return size;
   }

   @DerivedProperty("com.vmware.content.LibraryModel/datastoreIds")
   public static String[] getDatastoreIds(
         @SourceProperty("com.vmware.content.LibraryModel/storageBackings") List<StorageBacking> storageBackings) {
      List<String> datastoreIds = new ArrayList<String>();
      // A null backing list yields an empty array rather than null.
      if (storageBackings != null) {
         for (StorageBacking backing : storageBackings) {
            // One entry per backing, in list order; a null datastore id is kept as a null entry.
            datastoreIds.add(backing.getDatastoreId());
         }
      }
      return datastoreIds.toArray(new String[datastoreIds.size()]);
   }
}
