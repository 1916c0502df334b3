package com.vmware.vsphere.client.task.messaging;

import com.google.common.base.Optional;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible for all DS related operations such as querying for recent
 * tasks
 *
 */
public class DsUtil {
   private QueryExecutor queryExecutor;

   private static final Log _logger = LogFactory.getLog(DsUtil.class);
   /**
    * Creates the DS helper.
    *
    * @param queryExecutor
    *           used to query for tasks
    */
   public DsUtil(QueryExecutor queryExecutor) {
      this.queryExecutor = queryExecutor;
   }

   /**
    * Fetch recently executed tasks from DS
    *
    * @return list of recently executed tasks
    */
   public PartialUpdate<ClientTaskInfo> getTasks() {
      // Absent when the executor returns a null result set.
      Optional<ResultSet> data = execQuery(recentTasksQuery());
      PartialUpdate<ClientTaskInfo> result = PartialUpdate.empty();
      if (!data.isPresent()) {
         _logger.debug("DS emtpy tasks");
         return result;
      }
      //for each item in result set
      for (ResultItem item : data.get().items) {
         //for each property in item 
         for (PropertyValue pv : item.properties) {
            // Every property value is cast to ClientTaskInfo. The query asks only for "info", so
            // each item holds one such value.
            final ClientTaskInfo val = (ClientTaskInfo) pv.value;
            result.updates.add(PartialUpdateItem.of(val, val.taskRef));
         }
      }
      return result;
   }

   /**
    * Execute query against DS
    *
    * @param query
    *           - represented by a @see QuerySpec
    * @return result represented by @see ResultSet
    */
   public Optional<ResultSet> execQuery(QuerySpec query) {
      Optional<ResultSet> result = Optional.absent();
      try {
         // execute the provided query spec using the QueryExecutor
         ResultSet resultSet = queryExecutor.getData(query);
         if (resultSet == null) {
            return Optional.absent();
         } else {
            return Optional.of(resultSet);
         }
      } catch (Exception e) {
         // pass the exception to the framework
         throw new RuntimeException(e);
      }
   }

   /**
    * The query that fetches latest tasks from DS
    *
    * @return the recent tasks query
    */
   private QuerySpec recentTasksQuery() {
      QuerySpec query = new QuerySpec();
      ResourceSpec resourceSpec = new ResourceSpec();
      PropertySpec propertySpec = new PropertySpec();
      ResultSpec resultSpec = new ResultSpec();
      resultSpec.maxResultCount = -1;
      // Results start at the first match.
      resultSpec.offset = 0;

      // composite contraints are used to specify multiple criteria that needs
      // to be satisfied
      CompositeConstraint compositeConstraint = createTaskConstraint();
      // Replaces the "vsphere:Task" target type set in createTaskConstraint.
      compositeConstraint.targetType = "Task";
      resourceSpec.constraint = compositeConstraint;
      propertySpec.propertyNames = new String[] {
            "info"
      };
      propertySpec.type = "ManagedEntity";
      resourceSpec.propertySpecs = new PropertySpec[] {
            propertySpec
      };

      query.name = "vsphere:Task!!!!-!!!!info";
      query.resourceSpec = resourceSpec;
      query.resultSpec = resultSpec;

      return query;
   }

   private CompositeConstraint createTaskConstraint() {
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      // AND with a single nested constraint, so the composite matches exactly what that property
      // constraint matches.
      compositeConstraint.conjoiner = Conjoiner.AND;
      compositeConstraint.targetType = "vsphere:Task";
      compositeConstraint.nestedConstraints = new Constraint[] {
            //only tasks whose "info.recentTasks" is true
            createPropertyConstraint("info.recentTasks") };
      return compositeConstraint;
   }

   /**
    * The argument is a property name. The constraint matches tasks where that property equals
    * true.
    */
   private PropertyConstraint createPropertyConstraint(String value) {
      PropertyConstraint propertyConstraint = new PropertyConstraint();
      propertyConstraint.propertyName = value;
      propertyConstraint.comparableValue = true;
      propertyConstraint.targetType = "vsphere:Task";
      propertyConstraint.comparator = Comparator.EQUALS;
      return propertyConstraint;
   }
}
