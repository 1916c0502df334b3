/*
 * Builds data-service query filters that select VMs whose dvs property equals a given switch
 * reference, optionally excluding listed VMs. Both methods resolve id strings to references
 * through the object reference service. Both return null instead of a filter when the switch
 * reference cannot be resolved.
 */
package com.vmware.vsphere.client.h5.network.dvs.diagram;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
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
 * Provides query filter builder methods for the switch diagram VMs.
 */
public class SwitchDiagramVmsFilterBuilder implements QueryFilterBuilder {

   static final String PROPERTY_DVS = "dvs";

   private static final Log _logger = LogFactory.getLog(SwitchDiagramVmsFilterBuilder.class);

   private final ObjectReferenceService _objectReferenceService;

   public SwitchDiagramVmsFilterBuilder(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Returns a filter for VMs, that are connected to the provided DVS
    *
    * @param objectId
    *           id of the DVS
    */
   @QueryFilter("dvsVmsRelatedObjectsFilter")
   public Filter dvsVmsRelatedObjectsFilter(String objectId) {
      Validate.notNull(objectId);

      // Resolution goes through getRef, which logs a warning on failure; the excluded variant
      // resolves directly and returns null without logging.
      Object dvsRef = getRef(objectId);
      if (dvsRef == null) {
         return null;
      }

      PropertyPredicate vmsConnectedToDvsPredicate =
            new PropertyPredicate(PROPERTY_DVS, PropertyPredicate.ComparisonOperator.EQUAL, dvsRef);

      List<PropertyPredicate> predicateList = Arrays.asList(vmsConnectedToDvsPredicate);

      return new Filter(predicateList);
   }

   /**
    * Returns a filter for VMs, that are connected to the provided DVS but not the excluded ones
    */
   @QueryFilter("dvsVmsRelatedObjectsExcludedFilter")
   public Filter dvsVmsRelatedObjectsExcludedFilter(String dvsId, String[] vmsIds) {
      Validate.notNull(dvsId);
      Validate.notNull(vmsIds);
      // An empty exclusion array is allowed. A non-empty one must hold no null, empty or
      // whitespace-only id, or Validate.isTrue throws IllegalArgumentException.
      Validate.isTrue(vmsIds.length == 0 || StringUtils.isNoneBlank(vmsIds));

      Object dvsRef = _objectReferenceService.getReference(dvsId, true);
      if (dvsRef == null) {
         return null;
      }

      PropertyPredicate vmsConnectedToDvsPredicate =
            new PropertyPredicate(PROPERTY_DVS, PropertyPredicate.ComparisonOperator.EQUAL, dvsRef);

      List<Object> vmObjects = new ArrayList<Object>(vmsIds.length);
      // Ids that fail to resolve add null entries to the NOT_IN list rather than being skipped.
      for (String vmObjectId : vmsIds) {
         vmObjects.add(_objectReferenceService.getReference(vmObjectId, true));
      }

      PropertyPredicate excludedVmsPredicate =
            new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.NOT_IN, vmObjects);

      List<PropertyPredicate> predicateList =
            Arrays.asList(vmsConnectedToDvsPredicate, excludedVmsPredicate);

      return new Filter(predicateList);
   }

   /**
    * Returns ref for provided object id
    */
   private Object getRef(String objectId) {
      Object objectRef = _objectReferenceService.getReference(objectId, true);
      if (objectRef == null) {
         _logger.warn("No valid object ref found for filter");
         return null;
      }
      return objectRef;
   }
}
