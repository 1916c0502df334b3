package com.vmware.vise.common.api.filters;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryCommand;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named query filters of the {@link QueryFilterBuilder} beans, and the lists of objects they
 * filter. A list names a model, the properties it shows, a filter and the filter's arguments: the
 * id of the object the list is shown for and, for the filters that take them, more ids or values.
 */
public class QueryFilterRegistry {
   private final QueryService _queryService;
   private final Map<String, Object> _builders = new ConcurrentHashMap<String, Object>();
   private final Map<String, Method> _methods = new ConcurrentHashMap<String, Method>();

   public QueryFilterRegistry(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Registers the filters of the builder's {@link QueryFilter} methods under their names.
    */
   public void register(QueryFilterBuilder builder) {
      for (Method method : builder.getClass().getMethods()) {
         QueryFilter filter = method.getAnnotation(QueryFilter.class);
         if (filter != null) {
            _builders.put(filter.value(), builder);
            _methods.put(filter.value(), method);
         }
      }
   }

   /**
    * @param objectId the id of the object the filter is built for
    * @param parameters the filter's further arguments, for the filters that take them
    * @return the filter of that name built for the arguments (null when it filters nothing)
    * @throws IllegalArgumentException when no filter has the name
    */
   public Filter getFilter(String name, String objectId, String[] parameters) {
      Method method = _methods.get(name);
      if (method == null) {
         throw new IllegalArgumentException("No query filter is named " + name);
      }
      Object[] arguments = method.getParameterCount() == 1
            ? new Object[] { objectId } : new Object[] { objectId, parameters };
      try {
         return (Filter) method.invoke(_builders.get(name), arguments);
      } catch (InvocationTargetException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException("The query filter " + name + " failed", e.getCause());
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return the properties of the model's objects that the named filter, built for the
    *       arguments, keeps
    */
   public ResultSet query(String model, List<String> properties, String filterName,
         String objectId, String[] parameters) {
      Filter filter = getFilter(filterName, objectId, parameters);
      QueryCommand.Builder query = _queryService.select(properties).from(model);
      return (filter != null ? query.where(filter) : query).fetch();
   }

   /**
    * @return the properties of the model's object that the reference names (none when it is not
    *       one of the model's)
    */
   public ResultSet query(String model, List<String> properties, Object reference) {
      return _queryService.select(properties).from(model)
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, reference).fetch();
   }
}
