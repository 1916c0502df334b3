package com.vmware.vsphere.client.h5.network.dvportgroup.manage.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query filters for distributed portgroups.
 */
public class DvpgFilterBuilder implements QueryFilterBuilder {

   /**
    * Property paths below are passed as-is to PropertyPredicate, so they must match the portgroup
    * model's property names exactly.
    */
   static final String PROPERTY_DVS = "config.distributedVirtualSwitch";

   static final String PROPERTY_IS_UPLINK = "isUplinkPortgroup";

   static final String PROPERTY_BACKING_TYPE = "backingType";

   private static final Log _logger = LogFactory.getLog(DvpgFilterBuilder.class);

   private final ObjectReferenceService _objectReferenceService;

   public DvpgFilterBuilder(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Filter non-uplink DPGs attached to given vSphere DVS.
    *
    * @param objectId
    *           modelKey (ManagedObjectReference's string representation) of the
    *           vSphere DVS
    * @return filter for portgroups attached to this DVS.
    */
   @QueryFilter("dvpgObjectsFilter")
   public Filter dvpgObjectsFilter(String objectId) {
      // A null id fails here with an exception; an id that resolves to nothing yields a null
      // filter instead.
      Validate.notNull(objectId);
      Object dvsRef = getRef(objectId);
      // Callers get no filter at all, not an empty one, when the DVS reference cannot be resolved.
      if (dvsRef == null) {
         return null;
      }

      PropertyPredicate portgroupAttachedToDvsPredicate =
            new PropertyPredicate(PROPERTY_DVS,
                  ComparisonOperator.EQUAL,
                  dvsRef);

      // Uplink portgroups are excluded by requiring the flag to differ from TRUE, not by matching
      // FALSE.
      PropertyPredicate notUplinkPortgroupPredicate =
            new PropertyPredicate(PROPERTY_IS_UPLINK,
                  ComparisonOperator.NOT_EQUAL,
                  Boolean.TRUE);

      List<PropertyPredicate> predicateList =
            Arrays.asList(portgroupAttachedToDvsPredicate,
                  notUplinkPortgroupPredicate);
      return new Filter(predicateList);
   }

   /**
    * Filter non-uplink DPGs attached to given DVS, excluding the given portgroups.
    *
    * @param dvsId
    *           modelKey of the DVS
    * @param dvpgIds Object Ids of the portgroups to exclude
    * @return filter for portgroups attached to this DVS.
    */
   @QueryFilter("dvpgExcludedObjectsFilter")
   public Filter dvpgExcludedObjectsFilter(String dvsId, String[] dvpgIds) {
      Validate.notNull(dvsId);
      Validate.notNull(dvpgIds);
      // An empty exclusion array is accepted; otherwise every id must be non-blank, so {"a", " "}
      // is rejected.
      Validate.isTrue(dvpgIds.length == 0 || StringUtils.isNoneBlank(dvpgIds));

      // Unlike getRef, an unresolved DVS here returns null without logging a warning.
      Object dvsRef = _objectReferenceService.getReference(dvsId, true);
      if (dvsRef == null) {
         return null;
      }
      PropertyPredicate portgroupAttachedToDvsPredicate =
            new PropertyPredicate(PROPERTY_DVS,
                  ComparisonOperator.EQUAL,
                  dvsRef);
      PropertyPredicate notUplinkPortgroupPredicate =
            new PropertyPredicate(PROPERTY_IS_UPLINK,
                  ComparisonOperator.NOT_EQUAL,
                  Boolean.TRUE);

      // Ids are resolved to references because the exclusion compares against "@modelKey", which
      // holds references.
      List<Object> objects = new ArrayList<Object>(dvpgIds.length);
      for (String objectId : dvpgIds) {
         objects.add(_objectReferenceService.getReference(objectId, true));
      }
      // With an empty id array this is NOT_IN over an empty list.
      PropertyPredicate excludedPortgroupPredicate =
            new PropertyPredicate("@modelKey",
                  ComparisonOperator.NOT_IN, objects);

      List<PropertyPredicate> predicateList =
            Arrays.asList(portgroupAttachedToDvsPredicate,
                  notUplinkPortgroupPredicate,
                  excludedPortgroupPredicate);
      return new Filter(predicateList);
   }

   /**
    * Filter non-uplink, non-NSX DPGs attached to given vSphere DVS.
    *
    * @param objectId
    *           modelKey (ManagedObjectReference's string representation) of the
    *           vSphere DVS
    * @return filter for portgroups attached to this DVS.
    */
   @QueryFilter("dvpgNsxObjectsFilter")
   public Filter dvpgNsxObjectsFilter(String objectId) {
      Validate.notNull(objectId);

      Object dvsRef = getRef(objectId);
      if (dvsRef == null) {
         return null;
      }

      PropertyPredicate portgroupAttachedToDvsPredicate =
            new PropertyPredicate(PROPERTY_DVS,
                  ComparisonOperator.EQUAL,
                  dvsRef);

      PropertyPredicate notUplinkPortgroupPredicate =
            new PropertyPredicate(PROPERTY_IS_UPLINK,
                  ComparisonOperator.NOT_EQUAL,
                  Boolean.TRUE);

      // The nsx backing type is compared as its enum string, so this relies on backingType being
      // reported as that string.
      PropertyPredicate notNsxPortgroupPredicate =
            new PropertyPredicate(PROPERTY_BACKING_TYPE,
                  ComparisonOperator.NOT_EQUAL,
                  DistributedVirtualPortgroup.BackingType.nsx.toString());

      List<PropertyPredicate> predicateList =
            Arrays.asList(portgroupAttachedToDvsPredicate,
                  notUplinkPortgroupPredicate,
                  notNsxPortgroupPredicate);
      return new Filter(predicateList);
   }

   /*
    * Util method to resolve the object reference for the given object id,
    * logging a warning if none is found.
    */
   private Object getRef(String objectId) {

      // The second argument is passed as true, the same as in dvpgExcludedObjectsFilter.
      Object objectRef = _objectReferenceService.getReference(objectId, true);
      if (objectRef == null) {
         _logger.warn("No valid object ref found for filter");
         return null;
      }

      return objectRef;

   }
}
