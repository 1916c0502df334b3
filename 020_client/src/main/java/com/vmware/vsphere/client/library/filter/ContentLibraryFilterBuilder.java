/*
 * Builds a query filter, registered under the name datastoresSuitableForContentLibraryCreation,
 * that selects datastores of one vCenter Server whose type differs from VSAND. The given id is
 * resolved to an object reference and then to a server GUID through the injected
 * ObjectReferenceService. If either lookup gives null, a warning naming the id is logged and null
 * is returned instead of a filter, so callers must handle a null result.
 */
package com.vmware.vsphere.client.library.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds filters for content library.
 */
public class ContentLibraryFilterBuilder implements QueryFilterBuilder {
   private static final Log logger = LogFactory
         .getLog(ContentLibraryFilterBuilder.class);

   /**
    * Value that the datastore's summary/type property must differ from for a datastore to pass the
    * filter.
    */
   private static final String VSAND = "vsanD";
   private static final String SERVER_GUID_PROPERTY = "serverGuid";
   private static final String DS_TYPE_PROPERTY = "summary/type";

   private final ObjectReferenceService objectReferenceService;

   public ContentLibraryFilterBuilder(
         final ObjectReferenceService objectReferenceService) {
      this.objectReferenceService = objectReferenceService;
   }

   /**
    * Creates a filter for all datastores residing in vCenter Server with
    * 'vcId', Datastore type != vsanD
    * @param vcId the id of the vCenter Server
    * @return the constructed filter
    */
   @QueryFilter("datastoresSuitableForContentLibraryCreation")
   public Filter datastoresSuitableForContentLibraryCreation(final String vcId) {
      // A null reference means the id could not be resolved, and building stops before the GUID
      // lookup.
      Object vcRef = objectReferenceService.getReference(vcId,
            true);
      if (vcRef == null) {
         logger.warn(String.format(
               "Cannot obtain object reference for vCenter Server '%s'.", vcId));
         return null;
      }

      // The GUID ties the filter to this one server, so datastores reported by other servers do
      // not match the first predicate.
      Object serverGuid = objectReferenceService.getServerGuid(vcRef);
      if (serverGuid == null) {
         logger.warn(String.format(
               "Cannot obtain server GUID for vCenter Server '%s'.", vcId));

         return null;
      }

      // Two predicates go into one Filter: for a resolved GUID g, one requires serverGuid equal to
      // g and the other requires summary/type not equal to "vsanD".
      return new Filter(Arrays.asList(
            new PropertyPredicate(
                  SERVER_GUID_PROPERTY,
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  serverGuid),
            new PropertyPredicate(
                  DS_TYPE_PROPERTY,
                  PropertyPredicate.ComparisonOperator.NOT_EQUAL,
                  VSAND)
            ));

   }
}
