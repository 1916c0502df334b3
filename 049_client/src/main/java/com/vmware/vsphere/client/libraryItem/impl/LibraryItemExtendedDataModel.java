/*
 * Describes a content library item for the data service. Some fields follow the item's libraryId
 * relationship to read properties of the library that holds the item, and other fields are read
 * from the item itself. The static predicate methods each compare ItemModel/type with fixed type
 * strings, so queries can filter items by kind without repeating those strings.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.model.PredicateProperty;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.model.Relationship;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Models the Content Library item within the VMODL/Data-Service.
 *
 */
@QueryModel("com.vmware.content.library.ItemModel")
public class LibraryItemExtendedDataModel {

   /*
    * The related library of an item
    */
   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/@modelKey")
   public URI library;

   /**
    * Like library, this follows the item's libraryId to its library, so it is the name of the
    * containing library and not the item's own name.
    */
   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/name")
   public String libraryName;

   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/publishInfo/published")
   public boolean isPublished;

   /**
    * The three subscription and optimization flags below are also read from the library record, so
    * every item in one library reports the same values.
    */
   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/subscriptionInfo/automaticSyncEnabled")
   public boolean isSyncOn;

   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/subscriptionInfo/onDemand")
   public boolean isOnDemand;

   @Relationship("com.vmware.content.library.ItemModel/libraryId")
   @Property("com.vmware.content.LibraryModel/optimizationInfo/optimizeRemotePublishing")
   public boolean isStreamOptimized;

   /**
    * Unlike the fields above, cached has no relationship, so it is read from the item itself.
    */
   @Property("com.vmware.content.library.ItemModel/cached")
   public boolean isCached;

   /**
    * The item's own type (e.g. ovf, vm-template, iso), as libraryType is a library's.
    */
   @Property("com.vmware.content.library.ItemModel/type")
   public String itemType;

   /**
    * Predicate property filter for ovf templates
    *
    * @return Predicate matching items of type ovf
    */
   @PredicateProperty("com.vmware.content.library.ItemModel/isOVFTemplate")
   public static PropertyPredicate getIsOVFTemplate() {
      return new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.EQUAL, "ovf");
   }

   @PredicateProperty("com.vmware.content.library.ItemModel/isVmtxTemplate")
   public static PropertyPredicate getIsVmtxTemplate() {
      return new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.EQUAL, "vm-template");
   }

   @PredicateProperty("com.vmware.content.library.ItemModel/isOvfOrVmtxTemplate")
   public static PropertyPredicate getIsOvfOrVmtxTemplate() {
      // IN matches an item whose type equals any listed value, so both "ovf" and "vm-template"
      // items pass with one predicate.
      List<String> itms = Arrays.asList("vm-template", "ovf");
      return new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.IN, itms);
   }

   @PredicateProperty("com.vmware.content.library.ItemModel/isNotOvfOrVmtxTemplate")
   public static Filter getIsNotOvfOrVmtxTemplate() {
      // Each predicate excludes one template type, for example "ovf" fails isOvf while "iso"
      // passes both.
      PropertyPredicate isVmtx = new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.NOT_EQUAL, "vm-template");
      PropertyPredicate isOvf = new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.NOT_EQUAL, "ovf");
      List<PropertyPredicate> predicateList = Arrays.asList(isVmtx, isOvf);
      // Both predicates go into a Filter, so this method returns a Filter rather than a single
      // PropertyPredicate like the other predicate methods.
      return new Filter(predicateList);
   }

   @PredicateProperty("com.vmware.content.library.ItemModel/isIsoImageType")
   public static PropertyPredicate getIsIsoImageType() {
      return new PropertyPredicate("com.vmware.content.library.ItemModel/type", PropertyPredicate.ComparisonOperator.EQUAL, "iso");
   }
}
