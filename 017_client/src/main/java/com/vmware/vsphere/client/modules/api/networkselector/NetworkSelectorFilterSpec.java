package com.vmware.vsphere.client.modules.api.networkselector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vise.data.query.OrderingPropertySpec;

/**
 * Each include flag is a primitive that defaults to false, so an untouched spec includes no
 * category of network, and callers must switch on every kind they want. Optional settings use
 * boxed types or arrays, so null means not given rather than zero or empty.
 */
@Dto
public class NetworkSelectorFilterSpec {
   /**
    *  specifies whether standard portgroups should be included in the results
    */
   public boolean includeStandardNetworks;

   /**
    * specifies whether opaque networks should be included in the results
    */
   public boolean includeOpaqueNetworks;

   /**
    * specifies whether distributed portgroups should be included in the results
    */
   public boolean includeDistributedPortGroups;

   /**
    * specifies whether uplink portgroups should be included in the results
    */
   public boolean includeUplinkPortGroups;

   /**
    * specifies whether special NSX types of opaque networks should
    * be included in the results
    */
   public boolean includeOpaqueNetworkTypes;

   /**
    * specifies whether inaccessible networks should be included in the results
    */
   public boolean includeInaccessibleNetworks;

   /**
    * If this field is false, the selector will not use the networks field for matching.
    */
   public boolean filterPerAssignableNetworks;

   /**
    * Defines a subset of all networks that can be used to filter the result
    * of the selector
    */
   @optional
   public ManagedObjectReference[] networks;
   /**
    * If this field is set to non-null value, it should be the total count of the elements
    * that the networks array would hold if was retrieved completely.
    *
    * And the networksCount field guides the selector module to pretend that the whole
    * network set was provided in order to calculate the offset and the total matched
    * object count properly. For example:
    *
    * _networks_ is an array of 10 network object references
    * _offset_ is 10
    * _filterText_ is null or blank
    * _networksCount_ is 100
    *
    * in this case the total matched object count should be 90 and the matches array
    * should be empty
    */
   @optional
   public Integer networksCount;
   /**
    * Index of the first item to be returned to the user.
    */
   @optional
   public Integer offset;
   /**
    * Sorting options on specific properties. No sorting will be done if this parameter is missing.
    */
   @optional
   public OrderingPropertySpec[] order;
   /**
    * Fulltext filter that should be contained in some of the fields that are present
    * in the filteredFields array
    */
   @optional
   public String filterText;
   /**
    * List of networkSelectorData fields to which the filterText should be applied
    * If filterText is not specified, this field will not have any effect
    */
   @optional
   public String[] filteredFields;
   /**
    * Field based filtering information.
    */
   @optional
   public FieldFilterSpec[] fieldFilterSpecs;

   /**
    * Pairs one pattern with one field, whereas the outer filterText applies a single pattern to
    * every name in filteredFields. Several of these can be given at once.
    */
   public static class FieldFilterSpec {
      /**
       * Filter pattern for the field
       */
      public String filterText;
      /**
       * Property filter for the field.
       */
      public String filterField;
   }
}
