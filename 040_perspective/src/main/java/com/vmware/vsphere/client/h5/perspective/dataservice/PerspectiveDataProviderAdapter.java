/*
 * Answers data-service queries for the Perspective type with every perspective that
 * PerspectiveService loads. Each perspective becomes a result item whose resource object is its
 * URI, built by DataServiceUtil.populateIdentityResultItems. The @type annotation ties the adapter
 * to DataServiceUtil.PERSPECTIVE_TYPE. Queries that have no matching property spec get an empty
 * result set.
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
import com.vmware.vsphere.client.h5.perspective.model.Perspective;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An extension of {@link DataProviderAdapterBase} allowing other modules to
 * interact with the 'Perspective' model objects.
 */
@type(DataServiceUtil.PERSPECTIVE_TYPE)
public class PerspectiveDataProviderAdapter extends DataProviderAdapterBase {

   private static final Log logger = LogFactory
            .getLog(PerspectiveDataProviderAdapter.class);

   /**
    * Requested property name that triggers filling the result items; other names under a
    * Perspective spec produce no items.
    */
   private static final String ALL_PERSPECTIVES_PROPERTY = "perspective";
   private final PerspectiveService perspectiveService;

   public PerspectiveDataProviderAdapter(PerspectiveService perspectiveService) {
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
            // Only the first Perspective spec with a non-empty name list is processed, because the
            // method returns from within the loop.
            if (DataServiceUtil.PERSPECTIVE_TYPE.equals(propertySpec.type)
                     && propertySpec.propertyNames.length > 0) {
               ResultSet resultSet = new ResultSet();

               try {
                  Perspective[] perspectives = perspectiveService
                           .loadAllPerspectives();

                  // The array is sized to the perspective count and reported as the total even
                  // when no name matches, in which case every slot stays null.
                  ResultItem[] resultItems = new ResultItem[perspectives.length];
                  resultSet.totalMatchedObjectCount = perspectives.length;
                  resultSet.queryName = parentQuery.name;

                  // Each occurrence of 'perspective' rebuilds the same index-aligned slots, so
                  // duplicates only replace earlier items.
                  for (String propertyName : propertySpec.propertyNames) {
                     if (ALL_PERSPECTIVES_PROPERTY.equals(propertyName)) {
                        DataServiceUtil.populateIdentityResultItems(perspectives,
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
