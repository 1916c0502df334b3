package com.vmware.vise.vim.data.adapter;

import com.vmware.vapi.bindings.Service;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers queries of vAPI resource types ({@code urn:vapi:<service>:<id>:<node>} objects) from
 * their services: the type is the service ({@code com.vmware.content.Library}) or its model
 * ({@code com.vmware.content.LibraryModel}); its objects are those the service's {@code list}
 * gives (a {@code list} that takes an id is called with each id of the service before it, e.g.
 * the items of each library), their properties those of the model its {@code get} gives (paths
 * "a.b" through the getters). A service without {@code list} whose {@code get} takes an id is
 * joined to the service before it: its object is what {@code get} gives for an object there, with
 * that object's id and reference (and type name the service's and its model's simple name, e.g.
 * {@code com.vmware.vcenter.vm_template.LibraryItems.Info} of each library item), and a filter on
 * its "id" takes that reference, and so does an identity of its type. A property "xId" whose value
 * is the id of another such object is that object's reference, a property "xVersion" (a version of
 * the object's x, e.g. an item's "contentVersion") the reference of that version, an object of the
 * type its service names its parts with ({@code com.vmware.content.library.item.ContentVersion}); a
 * filter on either takes the id too. An object's "id" is its own reference, and an object is related
 * to the objects its "xId" properties refer to. A filter equal to "NULL" takes the objects without
 * the value.
 */
public class VapiDataAdapter implements DynamicProviderAdapter {
   private static final String MODEL = "Model";
   private static final String ID_SUFFIX = "Id";
   private static final String VERSION_SUFFIX = "Version";
   /** The value a filter compares with to ask for no value. */
   private static final String NULL = "NULL";
   private static final String ID = "id";
   private static final String LIST = "list";
   private static final String GET = "get";

   private final VapiConnectionManager _connection;
   private final List<Class<? extends Service>> _services;
   /** The service each type names: itself, its model, or the type of a joined service. */
   private final Map<String, String> _serviceOfType = new LinkedHashMap<String, String>();

   @SafeVarargs
   public VapiDataAdapter(DataServiceExtensionRegistry registry, VapiConnectionManager connection,
         Class<? extends Service>... services) {
      _connection = connection;
      _services = Arrays.asList(services);
      for (Class<? extends Service> service : services) {
         _serviceOfType.put(service.getName(), service.getName());
         _serviceOfType.put(service.getName() + MODEL, service.getName());
         String joinedType = joinedType(service);
         if (joinedType != null) {
            _serviceOfType.put(joinedType, service.getName());
         }
      }
      registry.registerDataAdapter(this, _serviceOfType.keySet().toArray(new String[0]));
   }

   @Override
   public Response getData(RequestSpec request) throws Exception {
      Map<URI, Resource> resources = list();
      Response response = new Response();
      response.resultSet = new DynamicProviderResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec query = request.querySpec[i];
         DynamicProviderResultSet result = new DynamicProviderResultSet();
         result.queryName = query.name;
         Set<Resource> selected = query.resourceSpec == null ? null
               : select(query.resourceSpec.constraint, resources);
         List<ResultItem> items = new ArrayList<ResultItem>();
         for (Resource resource : selected != null ? selected : new LinkedHashSet<Resource>()) {
            items.add(item(resource, query.resourceSpec.propertySpecs, resources));
         }
         result.items = items.toArray(new ResultItem[0]);
         result.totalMatchedObjectCount = items.size();
         response.resultSet[i] = result;
      }
      return response;
   }

   /** The objects of every service, by reference. */
   private Map<URI, Resource> list() throws ReflectiveOperationException {
      Map<URI, Resource> resources = new LinkedHashMap<URI, Resource>();
      List<Resource> previous = new ArrayList<Resource>();
      for (Class<? extends Service> serviceClass : _services) {
         Service service = _connection.createServiceStub(serviceClass);
         Method list = method(serviceClass, LIST);
         Method get = method(serviceClass, GET);
         List<Resource> listed = new ArrayList<Resource>();
         if (list == null) {
            for (Resource joined : previous) {
               Object model = get.invoke(service, joined.id);
               if (model != null) {
                  Resource resource = new Resource(serviceClass.getName(), joined.id, joined.node,
                        model, joined.uri);
                  resources.put(resource.key, resource);
               }
            }
            continue;
         }
         for (Resource parent : list.getParameterCount() == 0 ? Arrays.asList((Resource) null)
               : previous) {
            Object ids = parent == null ? list.invoke(service) : list.invoke(service, parent.id);
            for (Object id : (Collection<?>) ids) {
               Object[] args = new Object[get.getParameterCount()];
               args[0] = id;
               Object model = get.invoke(service, args);
               Object guid = read(model, "serverGuid");
               String node = guid != null ? guid.toString() : parent != null ? parent.node : null;
               Resource resource =
                     new Resource(serviceClass.getName(), (String) id, node, model, null);
               resources.put(resource.key, resource);
               listed.add(resource);
            }
         }
         previous = listed;
      }
      return resources;
   }

   /** @return the objects the constraint selects; null when it selects none of these types */
   private Set<Resource> select(Constraint constraint, Map<URI, Resource> resources) {
      if (constraint instanceof ObjectIdentityConstraint) {
         Object reference = ((ObjectIdentityConstraint) constraint).target;
         Resource target = find(reference, resources);
         // of a joined type: the object joined to the one the reference names
         for (Resource joined : resources.values()) {
            if (joined.uri.equals(reference) && joined.type.equals(service(constraint.targetType))) {
               target = joined;
            }
         }
         return target == null ? null : new LinkedHashSet<Resource>(Arrays.asList(target));
      }
      if (constraint instanceof CompositeConstraint) {
         Set<Resource> result = null;
         Conjoiner conjoiner = ((CompositeConstraint) constraint).conjoiner;
         Constraint[] nested = ((CompositeConstraint) constraint).nestedConstraints;
         for (int i = 0; nested != null && i < nested.length; i++) {
            Set<Resource> objects = select(nested[i], resources);
            if (result == null || objects == null) {
               result = result == null ? objects : result;
            } else if (conjoiner == Conjoiner.OR) {
               result.addAll(objects);
            } else if (conjoiner == Conjoiner.EXCEPT) {
               result.removeAll(objects);
            } else {
               result.retainAll(objects);
            }
         }
         // no nested constraint: none of the objects of its type
         return result == null && service(constraint.targetType) != null
               ? new LinkedHashSet<Resource>() : result;
      }
      String type = service(constraint == null ? null : constraint.targetType);
      if (type == null) {
         return null;
      }
      Set<Resource> result = new LinkedHashSet<Resource>();
      Set<Resource> related = constraint instanceof RelationalConstraint
            ? select(((RelationalConstraint) constraint).constraintOnRelatedObject, resources) : null;
      for (Resource resource : resources.values()) {
         if (!resource.type.equals(type)) {
            continue;
         }
         if (constraint instanceof RelationalConstraint) {
            if (related != null && refersTo(resource, related, resources)) {
               result.add(resource);
            }
         } else if (!(constraint instanceof PropertyConstraint)
               || matches(value(resource, ((PropertyConstraint) constraint).propertyName, resources),
                     (PropertyConstraint) constraint)) {
            result.add(resource);
         }
      }
      return result;
   }

   private ResultItem item(Resource resource, PropertySpec[] specs, Map<URI, Resource> resources) {
      List<PropertyValue> values = new ArrayList<PropertyValue>();
      for (PropertySpec spec : specs != null ? specs : new PropertySpec[0]) {
         for (String name : spec.propertyNames != null ? spec.propertyNames : new String[0]) {
            // "Model/property" names are the query service's; an object's "id" is its reference
            Object value = name.indexOf('/') >= 0 ? null
                  : ID.equals(name) ? resource.uri : value(resource, name, resources);
            if (value != null) {
               PropertyValue propertyValue = new PropertyValue();
               propertyValue.resourceObject = resource.uri;
               propertyValue.propertyName = name;
               propertyValue.value = value;
               values.add(propertyValue);
            }
         }
      }
      ResultItem item = new ResultItem();
      item.resourceObject = resource.uri;
      item.properties = values.toArray(new PropertyValue[0]);
      return item;
   }

   /**
    * The value of a property path; an "xId" property naming a listed object gives its reference,
    * an "xVersion" property the reference of that version.
    */
   private static Object value(Resource resource, String path, Map<URI, Resource> resources) {
      Object value = resource.model;
      for (String name : path.split("\\.")) {
         value = read(value, name);
      }
      if (value == null && ID.equals(path)) {
         // a joined object has no id of its own: the object it is joined to names it
         return resource.uri;
      }
      if (path.endsWith(ID_SUFFIX) && value instanceof String) {
         for (Resource other : resources.values()) {
            if (other.id.equals(value) && other != resource) {
               return other.uri;
            }
         }
      }
      String name = path.substring(path.lastIndexOf('.') + 1);
      if (name.endsWith(VERSION_SUFFIX) && value instanceof String) {
         // e.g. com.vmware.content.library.Item's gives com.vmware.content.library.item.ContentVersion
         int dot = resource.type.lastIndexOf('.');
         String type = resource.type.substring(0, dot + 1)
               + StringUtils.uncapitalize(resource.type.substring(dot + 1)) + "."
               + StringUtils.capitalize(name);
         return VapiUriSchemeUtil.createUri(type, (String) value, resource.node);
      }
      return value;
   }

   private static boolean refersTo(Resource resource, Set<Resource> targets,
         Map<URI, Resource> resources) {
      for (Method getter : resource.model != null ? resource.model.getClass().getMethods() : new Method[0]) {
         String name = getter.getName();
         if (name.startsWith("get") && name.endsWith(ID_SUFFIX) && getter.getParameterCount() == 0) {
            String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            if (targets.contains(find(value(resource, property, resources), resources))) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean matches(Object value, PropertyConstraint constraint) {
      String text = value == null ? null : value.toString();
      String expected = String.valueOf(constraint.comparableValue);
      switch (constraint.comparator != null ? constraint.comparator : Comparator.EQUALS) {
         case EQUALS:
            // a reference also equals the id it was read from
            return expected.equals(text) || (value instanceof URI
                  && expected.equals(VapiUriSchemeUtil.getId((URI) value)))
                  || (value == null && NULL.equals(expected));
         case NOT_EQUALS:
            return !(expected.equals(text) || (value instanceof URI
                  && expected.equals(VapiUriSchemeUtil.getId((URI) value)))
                  || (value == null && NULL.equals(expected)));
         case CONTAINS:
            return text != null && text.contains(expected);
         case STARTS_WITH:
            return text != null && text.startsWith(expected);
         case ENDS_WITH:
            return text != null && text.endsWith(expected);
         default:
            throw new UnsupportedOperationException("The comparator " + constraint.comparator
                  + " is not supported on vAPI resource properties");
      }
   }

   /** The object a reference names, or null. */
   private static Resource find(Object reference, Map<URI, Resource> resources) {
      if (!(reference instanceof URI) || !VapiUriSchemeUtil.isVapiUri((URI) reference)) {
         return null;
      }
      URI uri = (URI) reference;
      for (Resource resource : resources.values()) {
         if (resource.type.equals(VapiUriSchemeUtil.getType(uri))
               && resource.id.equals(VapiUriSchemeUtil.getId(uri))) {
            return resource;
         }
      }
      return null;
   }

   /** The service a type names (itself, its model or its joined type), or null when it is none. */
   private String service(String type) {
      return type == null ? null : _serviceOfType.get(type);
   }

   /** The type name of a joined service (without list): its name and its model's, or null. */
   private static String joinedType(Class<?> service) {
      return method(service, LIST) != null ? null
            : service.getName() + "." + method(service, GET).getReturnType().getSimpleName();
   }

   /** A property of a model through its getter, or null. */
   private static Object read(Object model, String name) {
      if (model == null || name.isEmpty()) {
         return null;
      }
      String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (String getter : new String[] { "get" + suffix, "is" + suffix }) {
         try {
            return model.getClass().getMethod(getter).invoke(model);
         } catch (NoSuchMethodException e) {
            // try the next form
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + name + " of " + model, e);
         }
      }
      return null;
   }

   /** The first operation of that name whose first parameter is an id or that has none, or null. */
   private static Method method(Class<?> service, String name) {
      for (Method method : service.getMethods()) {
         if (method.getName().equals(name) && (method.getParameterCount() == 0
               || method.getParameterTypes()[0] == String.class)) {
            return method;
         }
      }
      return null;
   }

   /** An object of a service: its key among the objects, reference, id, node and model. */
   private static final class Resource {
      final URI key;
      final URI uri;
      final String type;
      final String id;
      final String node;
      final Object model;

      /** @param reference that of the object it is joined to, null for its own */
      Resource(String type, String id, String node, Object model, URI reference) {
         this.key = VapiUriSchemeUtil.createUri(type, id, node);
         this.uri = reference != null ? reference : key;
         this.type = type;
         this.id = id;
         this.node = node;
         this.model = model;
      }
   }
}
