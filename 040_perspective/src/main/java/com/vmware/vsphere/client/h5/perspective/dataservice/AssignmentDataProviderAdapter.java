/*
 * Serves data-service queries for the Assignment type by loading every assignment from
 * PerspectiveService and turning each one into a result item through
 * DataServiceUtil.populateIdentityResultItems. The @type annotation binds the adapter to
 * DataServiceUtil.ASSIGNMENT_TYPE. processQuery scans the query's property specs, answers the
 * first one that matches, and otherwise falls back to an empty result set.
 */
package com.vmware.vsphere.client.h5.perspective.dataservice;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.h5.perspective.model.Assignment;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An extension of {@link DataProviderAdapterBase} allowing other modules to
 * interact with the 'Assignment' model objects.
 */
@type(DataServiceUtil.ASSIGNMENT_TYPE)
public class AssignmentDataProviderAdapter extends DataProviderAdapterBase {

   private static final Log logger = LogFactory
         .getLog(AssignmentDataProviderAdapter.class);

   /**
    * Only this requested property name causes the assignment result items to be filled in; any
    * other name is skipped.
    */
   private static final String ALL_ASSIGNMENTS_PROPERTY = "assignment";

   private final PerspectiveService perspectiveService;

   public AssignmentDataProviderAdapter(PerspectiveService perspectiveService) {
      this.perspectiveService = perspectiveService;
   }

   /**
    * @see DataProviderAdapterBase#processQuery
    */
   @Override
   protected ResultSet processQuery(PropertyConstraint rootConstraint,
         QuerySpec parentQuery) {
      if (parentQuery.resourceSpec != null
            && parentQuery.resourceSpec.propertySpecs != null) {

         for (PropertySpec propertySpec : parentQuery.resourceSpec.propertySpecs) {
            // The method returns inside this loop, so it answers only the first spec typed
            // Assignment with at least one property name and ignores any later specs.
            if (DataServiceUtil.ASSIGNMENT_TYPE.equals(propertySpec.type)
                  && propertySpec.propertyNames.length > 0) {
               ResultSet resultSet = new ResultSet();

               try {
                  Assignment[] assignments = perspectiveService.loadAllAssignments();

                  // Slots line up by index with the assignments. If no requested name matches, the
                  // array comes back with every slot null, while the total still counts all
                  // assignments.
                  ResultItem[] resultItems = new ResultItem[assignments.length];
                  resultSet.totalMatchedObjectCount = assignments.length;
                  resultSet.queryName = parentQuery.name;

                  // A repeated 'assignment' name fills the same slots again, replacing the earlier
                  // items.
                  for (String propertyName : propertySpec.propertyNames) {
                     if (ALL_ASSIGNMENTS_PROPERTY.equals(propertyName)) {
                        DataServiceUtil.populateIdentityResultItems(assignments,
                              propertyName, resultItems);
                     }
                  }

                  resultSet.items = resultItems;
                  return resultSet;
               } catch (Exception e) {
                  logger.error(e);
                  return ResultUtil.newErrorResultSet(new Exception[] { PerspectiveUtil
                        .getLocalizedException("error.general") });
               }
            }
         }
      }

      return ResultUtil.newEmptyResultSet();
   }
}
