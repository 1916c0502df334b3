package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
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
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * The data adapter of the managed objects of the manager servers. It is registered for every
 * managed-object type of the bindings and answers queries on them with the objects' raw properties
 * (property paths such as {@code runtime.powerState}, or {@code runtime/powerState}), read through
 * each server's property collector. It selects objects by identity, by relation (read from the
 * related objects with {@code hasInverseRelation}, else from the selected ones), by a property
 * comparison, by type alone, and by compositions of these; objects of a type are found by walking
 * the server from its service content along every reference property. A property that holds an
 * array of references equals each reference it holds, and {@code path._length} (or
 * {@code path.length}) is the number of elements of the array it holds at {@code path} (the data
 * service counts the others); {@code dc} is the
 * datacenter an object lies in (up its parent links), {@code serverGuid} the guid of its server,
 * {@code @modelKey} the object itself (read and compared as any property);
 * {@code isStandalone} whether a host lies outside clusters, {@code poweredOnVMs} its virtual
 * machines that are powered on. The other relations and values that the parts name and the
 * objects do not hold are derived from the raw properties they stand for
 * ({@link ManagedObjectRelations}), in reads, relations and comparisons alike.
 * As a dynamic adapter it also gives the raw properties that no property provider serves.
 * <p>
 * The servers are those of the current session's connections; managed objects are reached
 * through {@link ManagedObjectUtil#getManagedObject}.
 */
public class VimDataAdapter implements DynamicProviderAdapter {
   private static final Log _logger = LogFactory.getLog(VimDataAdapter.class);

   private static final String BINDING_PACKAGE = "com.vmware.vim.binding";
   private static final String BINDING_CLASSES = "classpath*:com/vmware/vim/binding/**/*.class";
   private static final String[] LENGTH_SUFFIXES = { "._length", ".length" };
   /** A type condition of a property path, "a[@type='T'].b": taken as met, the path read is "a.b". */
   private static final Pattern TYPE_CONDITION = Pattern.compile("\\[@type='[^']*'\\]");
   /** The relation of every managed entity to the datacenter it lies in. */
   private static final String DC_RELATION = "dc";
   private static final String PARENT = "parent";
   private static final String DATACENTER = "Datacenter";
   /** The guid of the server an object is on. */
   private static final String SERVER_GUID = "serverGuid";
   /** The object itself. */
   private static final String MODEL_KEY = "@modelKey";
   /** Whether a host is outside clusters; the virtual machines on a host that are powered on. */
   private static final String IS_STANDALONE = "isStandalone";
   private static final String POWERED_ON_VMS = "poweredOnVMs";
   private static final String POWER_STATE = "runtime.powerState";

   private final Set<String> _types;
   private final ManagedObjectRelations _relations;

   public VimDataAdapter(DataServiceExtensionRegistry registry) {
      _types = managedTypeNames();
      _relations = new ManagedObjectRelations(new ManagedObjectRelations.Source() {
         @Override
         public Map<ManagedObjectReference, Object> read(
               Collection<ManagedObjectReference> objects, String property) {
            Map<ManagedObjectReference, Object> values =
                  new LinkedHashMap<ManagedObjectReference, Object>();
            for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : VimDataAdapter.this
                  .read(objects, propertySpecs(property)).entrySet()) {
               values.put(e.getKey(), e.getValue().get(property));
            }
            return values;
         }

         @Override
         public Set<ManagedObjectReference> allOfType(String type) {
            return VimDataAdapter.this.allOfType(type);
         }
      });
      registry.registerDataAdapter(this, _types.toArray(new String[0]));
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new DynamicProviderResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec query = request.querySpec[i];
         try {
            response.resultSet[i] = answer(query);
         } catch (RuntimeException e) {
            _logger.error("Managed-object query " + query.name + " failed", e);
            DynamicProviderResultSet error = new DynamicProviderResultSet();
            error.queryName = query.name;
            error.error = e;
            response.resultSet[i] = error;
         }
      }
      return response;
   }

   /**
    * @return the objects of the query with the requested properties they have; null when the
    *       query does not select managed objects
    */
   private DynamicProviderResultSet answer(QuerySpec query) {
      if (query.resourceSpec == null || query.resourceSpec.constraint == null) {
         return null;
      }
      Set<ManagedObjectReference> objects = select(query.resourceSpec.constraint);
      if (objects == null) {
         return null;
      }
      return resultSet(query.name, read(objects, query.resourceSpec.propertySpecs));
   }

   /** @return the result set of a query: its objects, each with the property values given for it */
   static DynamicProviderResultSet resultSet(String queryName,
         Map<ManagedObjectReference, Map<String, Object>> contents) {
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> content : contents.entrySet()) {
         ResultItem item = new ResultItem();
         item.resourceObject = content.getKey();
         List<PropertyValue> values = new ArrayList<PropertyValue>();
         for (Map.Entry<String, Object> property : content.getValue().entrySet()) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = content.getKey();
            value.propertyName = property.getKey();
            value.value = property.getValue();
            values.add(value);
         }
         item.properties = values.toArray(new PropertyValue[0]);
         items.add(item);
      }
      DynamicProviderResultSet result = new DynamicProviderResultSet();
      result.queryName = queryName;
      result.items = items.toArray(new ResultItem[0]);
      result.totalMatchedObjectCount = items.size();
      return result;
   }

   /**
    * @return the managed objects the constraint selects; null when it selects no managed
    *       objects (another kind of reference, or a type that is not a managed-object type)
    */
   private Set<ManagedObjectReference> select(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         if (!(target instanceof ManagedObjectReference)
               || !isOfType((ManagedObjectReference) target, constraint.targetType)) {
            return null;
         }
         Set<ManagedObjectReference> result = new LinkedHashSet<ManagedObjectReference>();
         result.add((ManagedObjectReference) target);
         return result;
      }
      if (constraint instanceof CompositeConstraint) {
         return selectComposite((CompositeConstraint) constraint);
      }
      if (constraint instanceof RelationalConstraint && constraint.targetType == null
            && Boolean.TRUE.equals(((RelationalConstraint) constraint).hasInverseRelation)) {
         // the objects the relation leads to, of any type
         return selectRelated((RelationalConstraint) constraint);
      }
      if (constraint.targetType == null || !_types.contains(constraint.targetType)) {
         return null;
      }
      if (constraint instanceof RelationalConstraint) {
         return selectRelated((RelationalConstraint) constraint);
      }
      Set<ManagedObjectReference> result = allOfType(constraint.targetType);
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         Map<ManagedObjectReference, Map<String, Object>> values =
               read(result, propertySpecs(pc.propertyName));
         result = new LinkedHashSet<ManagedObjectReference>();
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : values.entrySet()) {
            if (matches(e.getValue().get(pc.propertyName), pc.comparator, pc.comparableValue)) {
               result.add(e.getKey());
            }
         }
      }
      return result;
   }

   /**
    * OR: the objects any nested constraint selects; AND: those all select, a nested constraint
    * of types alone keeping the others' objects of those types; EXCEPT: those the first selects
    * and no other does. Null when no nested constraint selects managed objects (for EXCEPT, the
    * first).
    */
   private Set<ManagedObjectReference> selectComposite(CompositeConstraint constraint) {
      Constraint[] nestedConstraints = constraint.nestedConstraints != null
            ? constraint.nestedConstraints : new Constraint[0];
      if (constraint.conjoiner == Conjoiner.EXCEPT) {
         Set<ManagedObjectReference> result =
               nestedConstraints.length > 0 ? select(nestedConstraints[0]) : null;
         for (int i = 1; result != null && i < nestedConstraints.length; i++) {
            Set<ManagedObjectReference> excluded = select(nestedConstraints[i]);
            if (excluded != null) {
               result.removeAll(excluded);
            }
         }
         return result;
      }
      boolean and = constraint.conjoiner == Conjoiner.AND;
      List<List<String>> typeFilters = new ArrayList<List<String>>();
      List<Set<ManagedObjectReference>> selections = new ArrayList<Set<ManagedObjectReference>>();
      for (Constraint nested : nestedConstraints) {
         List<String> types = and ? typesAlone(nested) : null;
         if (types != null) {
            typeFilters.add(types);
         } else {
            selections.add(select(nested));
         }
      }
      if (selections.isEmpty() && !typeFilters.isEmpty()) {
         Set<ManagedObjectReference> ofTypes = new LinkedHashSet<ManagedObjectReference>();
         for (String type : typeFilters.remove(0)) {
            ofTypes.addAll(allOfType(type));
         }
         selections.add(ofTypes);
      }
      Set<ManagedObjectReference> result = null;
      boolean unselected = false;
      for (Set<ManagedObjectReference> selected : selections) {
         if (selected == null) {
            unselected = true;
         } else if (result == null) {
            result = selected;
         } else if (and) {
            result.retainAll(selected);
         } else {
            result.addAll(selected);
         }
      }
      if (and && result != null) {
         if (unselected) {
            result.clear();
         }
         for (List<String> types : typeFilters) {
            result.removeIf(ref -> types.stream().noneMatch(type -> isOfType(ref, type)));
         }
      }
      return result;
   }

   /**
    * @return the managed-object types the constraint selects all objects of (a type alone, or an
    *       OR of types alone), null for any other constraint
    */
   private List<String> typesAlone(Constraint constraint) {
      if (constraint.getClass() == Constraint.class) {
         return constraint.targetType != null && _types.contains(constraint.targetType)
               ? Collections.singletonList(constraint.targetType) : null;
      }
      if (!(constraint instanceof CompositeConstraint)
            || ((CompositeConstraint) constraint).conjoiner != Conjoiner.OR
            || ((CompositeConstraint) constraint).nestedConstraints == null) {
         return null;
      }
      List<String> types = new ArrayList<String>();
      for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
         List<String> nestedTypes = typesAlone(nested);
         if (nestedTypes == null) {
            return null;
         }
         types.addAll(nestedTypes);
      }
      return types.isEmpty() ? null : types;
   }

   /**
    * The objects the relation leads to from the related objects (hasInverseRelation), or the
    * objects of the target type whose relation leads to one of the related objects.
    */
   private Set<ManagedObjectReference> selectRelated(RelationalConstraint constraint) {
      Set<ManagedObjectReference> related = select(constraint.constraintOnRelatedObject);
      Set<ManagedObjectReference> result = new LinkedHashSet<ManagedObjectReference>();
      if (related == null || related.isEmpty()) {
         return result;
      }
      if (Boolean.TRUE.equals(constraint.hasInverseRelation)) {
         for (Map<String, Object> values : read(related, propertySpecs(constraint.relation)).values()) {
            for (ManagedObjectReference ref : references(values.get(constraint.relation))) {
               if (isOfType(ref, constraint.targetType)) {
                  result.add(ref);
               }
            }
         }
      } else {
         Map<ManagedObjectReference, Map<String, Object>> candidates =
               read(allOfType(constraint.targetType), propertySpecs(constraint.relation));
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : candidates.entrySet()) {
            for (ManagedObjectReference ref : references(e.getValue().get(constraint.relation))) {
               if (related.contains(ref)) {
                  result.add(e.getKey());
                  break;
               }
            }
         }
      }
      return result;
   }

   /**
    * Every object of the type (or a subtype) on the servers of the session: the service instance
    * of each server and the objects reached from its content along every reference-valued
    * property.
    */
   private Set<ManagedObjectReference> allOfType(String type) {
      Set<ManagedObjectReference> result = new LinkedHashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> seen = new LinkedHashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> next = new LinkedHashSet<ManagedObjectReference>();
      for (VcService service : connectedServices()) {
         next.add(service.getServiceInstance()._getRef());
         Object content = service.getServiceInstanceContent();
         for (Field field : content.getClass().getFields()) {
            if (field.getType() == ManagedObjectReference.class) {
               try {
                  next.addAll(references(field.get(content)));
               } catch (IllegalAccessException e) {
                  throw new IllegalStateException(e);
               }
            }
         }
      }
      while (!next.isEmpty()) {
         seen.addAll(next);
         Map<ManagedObjectReference, Map<String, Object>> contents = read(next, null);
         next = new LinkedHashSet<ManagedObjectReference>();
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : contents.entrySet()) {
            if (isOfType(e.getKey(), type)) {
               result.add(e.getKey());
            }
            for (Object value : e.getValue().values()) {
               for (ManagedObjectReference ref : references(value)) {
                  if (!seen.contains(ref)) {
                     next.add(ref);
                  }
               }
            }
         }
      }
      return result;
   }

   private static Collection<VcService> connectedServices() {
      List<VcService> services = new ArrayList<VcService>();
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      if (registry != null) {
         for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
            services.addAll(group.getVcServices());
         }
      }
      return services;
   }

   /**
    * Reads properties of the objects through the property collector of their server.
    *
    * @param propertySpecs the property specs of the query; null for all properties
    * @return the properties each existing object has, by property path, in the objects' order
    */
   private Map<ManagedObjectReference, Map<String, Object>> read(
         Collection<ManagedObjectReference> objects, PropertySpec[] propertySpecs) {
      // "path._length" (or "path.length") is the number of elements of the array at "path"
      Map<String, String> arrays = new LinkedHashMap<String, String>();
      Map<String, String> conditioned = new LinkedHashMap<String, String>();
      Set<String> requested = new LinkedHashSet<String>();
      if (propertySpecs != null) {
         propertySpecs = propertySpecs.clone();
         for (int i = 0; i < propertySpecs.length; i++) {
            if (propertySpecs[i] == null || propertySpecs[i].propertyNames == null) {
               continue;
            }
            String[] names = propertySpecs[i].propertyNames.clone();
            for (int n = 0; n < names.length; n++) {
               requested.add(names[n]);
               // "a/b" is the path "a.b"
               String path = TYPE_CONDITION.matcher(names[n]).replaceAll("").replace('/', '.');
               if (!path.equals(names[n])) {
                  conditioned.put(names[n], path);
                  names[n] = path;
               }
               String array = arrayOfLength(names[n]);
               if (array != null) {
                  arrays.put(names[n], array);
                  names[n] = array;
               }
            }
            propertySpecs[i] = propertySpecs[i].clone();
            propertySpecs[i].propertyNames = names;
         }
      }
      Map<String, List<ManagedObjectReference>> byServer =
            new LinkedHashMap<String, List<ManagedObjectReference>>();
      for (ManagedObjectReference ref : objects) {
         byServer.computeIfAbsent(ref.getServerGuid(), g -> new ArrayList<ManagedObjectReference>())
               .add(ref);
      }
      Map<ManagedObjectReference, Map<String, Object>> contents =
            new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
      for (Map.Entry<String, List<ManagedObjectReference>> server : byServer.entrySet()) {
         for (ObjectContent content : retrieve(server.getKey(), server.getValue(), propertySpecs)) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            if (content.propSet != null) {
               for (DynamicProperty property : content.propSet) {
                  values.put(property.name, typed(property.val));
               }
            }
            for (String name : propertySpecs != null
                  ? propertyNames(content.obj, propertySpecs) : new String[0]) {
               Object derived = _relations.derives(content.obj, name)
                     ? _relations.value(content.obj, name) : null;
               if (derived != null) {
                  values.put(name, derived);
               }
            }
            for (Map.Entry<String, String> length : arrays.entrySet()) {
               Object array = values.get(length.getValue());
               if (array != null && array.getClass().isArray()) {
                  values.put(length.getKey(), Array.getLength(array));
               }
            }
            for (Map.Entry<String, String> path : conditioned.entrySet()) {
               if (values.containsKey(path.getValue())) {
                  values.put(path.getKey(), values.get(path.getValue()));
               }
            }
            values.keySet().removeIf(name -> !(arrays.isEmpty() && conditioned.isEmpty())
                  && !requested.contains(name));
            contents.put(content.obj, values);
         }
      }
      if (requested.contains(DC_RELATION)) {
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : contents.entrySet()) {
            ManagedObjectReference datacenter = datacenterOf(e.getKey());
            if (datacenter != null) {
               e.getValue().put(DC_RELATION, datacenter);
            }
         }
      }
      if (requested.contains(SERVER_GUID)) {
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : contents.entrySet()) {
            e.getValue().put(SERVER_GUID, e.getKey().getServerGuid());
         }
      }
      if (requested.contains(MODEL_KEY)) {
         for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : contents.entrySet()) {
            e.getValue().put(MODEL_KEY, e.getKey());
         }
      }
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : contents.entrySet()) {
         if (!ManagedObjectUtil.isOfType(e.getKey(), "HostSystem")) {
            continue;
         }
         if (requested.contains(IS_STANDALONE)) {
            Object parent = read(Collections.singleton(e.getKey()), propertySpecs(PARENT))
                  .get(e.getKey()).get(PARENT);
            e.getValue().put(IS_STANDALONE, !(parent instanceof ManagedObjectReference
                  && isOfType((ManagedObjectReference) parent, "ClusterComputeResource")));
         }
         if (requested.contains(POWERED_ON_VMS)) {
            List<ManagedObjectReference> poweredOn = new ArrayList<ManagedObjectReference>();
            for (Map.Entry<ManagedObjectReference, Map<String, Object>> vm : read(references(
                  read(Collections.singleton(e.getKey()), propertySpecs("vm")).get(e.getKey())
                        .get("vm")), propertySpecs(POWER_STATE)).entrySet()) {
               if ("poweredOn".equals(text(vm.getValue().get(POWER_STATE)))) {
                  poweredOn.add(vm.getKey());
               }
            }
            e.getValue().put(POWERED_ON_VMS, poweredOn.toArray(new ManagedObjectReference[0]));
         }
      }
      Map<ManagedObjectReference, Map<String, Object>> ordered =
            new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
      for (ManagedObjectReference ref : objects) {
         if (contents.containsKey(ref)) {
            ordered.put(ref, contents.get(ref));
         }
      }
      return ordered;
   }

   /** The datacenter the object lies in: the first one up its parent links, null for none. */
   private ManagedObjectReference datacenterOf(ManagedObjectReference ref) {
      Set<ManagedObjectReference> seen = new LinkedHashSet<ManagedObjectReference>();
      ManagedObjectReference parent = ref;
      while (parent != null && seen.add(parent)) {
         Map<String, Object> values = read(Collections.singleton(parent), propertySpecs(PARENT)).get(parent);
         Object next = values != null ? values.get(PARENT) : null;
         parent = next instanceof ManagedObjectReference ? (ManagedObjectReference) next : null;
         if (parent != null && isOfType(parent, DATACENTER)) {
            return parent;
         }
      }
      return null;
   }

   private List<ObjectContent> retrieve(String serverGuid, List<ManagedObjectReference> objects,
         PropertySpec[] propertySpecs) {
      VcService service = VimSessionUtil.getService(serverGuid);
      ManagedObjectReference collectorRef = service != null
            ? service.getServiceInstanceContent().propertyCollector : null;
      if (collectorRef == null) {
         throw new IllegalStateException("The session has no connection to the server " + serverGuid);
      }
      PropertyCollector collector = ManagedObjectUtil.getManagedObject(collectorRef);

      Map<String, PropertyCollector.PropertySpec> byType =
            new LinkedHashMap<String, PropertyCollector.PropertySpec>();
      List<ObjectSpec> objectSpecs = new ArrayList<ObjectSpec>();
      for (ManagedObjectReference ref : objects) {
         ObjectSpec objectSpec = new ObjectSpec();
         objectSpec.obj = ref;
         objectSpecs.add(objectSpec);
         if (!byType.containsKey(ref.getType())) {
            PropertyCollector.PropertySpec spec = new PropertyCollector.PropertySpec();
            spec.type = new TypeNameImpl(ref.getType());
            spec.all = propertySpecs == null;
            spec.pathSet = propertySpecs == null ? null : Arrays.stream(
                  propertyNames(ref, propertySpecs)).filter(name -> !_relations.derives(ref, name))
                  .toArray(String[]::new);
            byType.put(ref.getType(), spec);
         }
      }
      FilterSpec filter = new FilterSpec();
      filter.objectSet = objectSpecs.toArray(new ObjectSpec[0]);
      filter.propSet = byType.values().toArray(new PropertyCollector.PropertySpec[0]);

      List<ObjectContent> contents = new ArrayList<ObjectContent>();
      BlockingFuture<RetrieveResult> page = new BlockingFuture<RetrieveResult>();
      collector.retrievePropertiesEx(new FilterSpec[] { filter }, new RetrieveOptions(), page);
      RetrieveResult result = await(page);
      while (result != null) {
         if (result.objects != null) {
            contents.addAll(Arrays.asList(result.objects));
         }
         if (result.token == null) {
            break;
         }
         page = new BlockingFuture<RetrieveResult>();
         collector.continueRetrievePropertiesEx(result.token, page);
         result = await(page);
      }
      return contents;
   }

   private static RetrieveResult await(BlockingFuture<RetrieveResult> future) {
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw e.getCause() instanceof RuntimeException
               ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while reading managed-object properties", e);
      }
   }

   /** The property names the specs ask of the object: those of the specs of its type. */
   private static String[] propertyNames(ManagedObjectReference ref, PropertySpec[] propertySpecs) {
      Set<String> names = new TreeSet<String>();
      for (PropertySpec spec : propertySpecs) {
         if (spec.propertyNames != null && (spec.type == null || isOfType(ref, spec.type))) {
            names.addAll(Arrays.asList(spec.propertyNames));
         }
      }
      return names.toArray(new String[0]);
   }

   /** @return "path" of "path._length" or "path.length", else null */
   private static String arrayOfLength(String propertyName) {
      for (String suffix : LENGTH_SUFFIXES) {
         if (propertyName.endsWith(suffix) && propertyName.length() > suffix.length()) {
            return propertyName.substring(0, propertyName.length() - suffix.length());
         }
      }
      return null;
   }

   private static PropertySpec[] propertySpecs(String propertyName) {
      PropertySpec spec = new PropertySpec();
      spec.propertyNames = new String[] { propertyName };
      return new PropertySpec[] { spec };
   }

   private static boolean isOfType(ManagedObjectReference ref, String type) {
      return type == null || ManagedObjectUtil.isOfType(ref, type);
   }

   /**
    * A property the bindings do not declare is read untyped: an array of references is given
    * as a reference array.
    */
   private static Object typed(Object value) {
      // an array of a data type (even an empty one) keeps its type; one that can hold references
      // and holds nothing else is an array of references
      if (value instanceof Object[] && !(value instanceof ManagedObjectReference[])
            && value.getClass().getComponentType().isAssignableFrom(ManagedObjectReference.class)) {
         Object[] values = (Object[]) value;
         for (Object v : values) {
            if (!(v instanceof ManagedObjectReference)) {
               return value;
            }
         }
         ManagedObjectReference[] refs = new ManagedObjectReference[values.length];
         System.arraycopy(values, 0, refs, 0, values.length);
         return refs;
      }
      return value;
   }

   /** The references a property value holds: the reference itself or those of an array. */
   static List<ManagedObjectReference> references(Object value) {
      List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
      if (value instanceof ManagedObjectReference) {
         refs.add((ManagedObjectReference) value);
      } else if (value instanceof Object[]) {
         for (Object v : (Object[]) value) {
            if (v instanceof ManagedObjectReference) {
               refs.add((ManagedObjectReference) v);
            }
         }
      }
      return refs;
   }

   private static boolean matches(Object value, Comparator comparator, Object expected) {
      switch (comparator != null ? comparator : Comparator.EQUALS) {
         case EQUALS:
            return equal(value, expected);
         case NOT_EQUALS:
            return !equal(value, expected);
         case CONTAINS:
            if (value instanceof Object[]) {
               for (Object v : (Object[]) value) {
                  if (equal(v, expected)) {
                     return true;
                  }
               }
               return false;
            }
            return value != null && text(value).contains(text(expected));
         case STARTS_WITH:
            return value != null && text(value).startsWith(text(expected));
         case ENDS_WITH:
            return value != null && text(value).endsWith(text(expected));
         case TEXTUALLY_MATCHES:
            return value != null && text(value).toLowerCase().contains(text(expected).toLowerCase());
         case GREATER:
            return value != null && compare(value, expected) > 0;
         case SMALLER:
            return value != null && compare(value, expected) < 0;
         default:
            throw new UnsupportedOperationException("The comparator " + comparator
                  + " is not supported on managed-object properties");
      }
   }

   /** A value that is an array equals a single expected value when it holds it. */
   private static boolean equal(Object value, Object expected) {
      if (value instanceof Object[] && !(expected instanceof Object[])) {
         for (Object element : (Object[]) value) {
            if (equal(element, expected)) {
               return true;
            }
         }
         return false;
      }
      if (value == null || expected == null) {
         return value == expected;
      }
      if (value instanceof Number && expected instanceof Number) {
         return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
      }
      return Objects.equals(value, expected)
            || (value instanceof Enum && text(value).equals(text(expected)));
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static int compare(Object value, Object expected) {
      if (value instanceof Number && expected instanceof Number) {
         return Double.compare(((Number) value).doubleValue(), ((Number) expected).doubleValue());
      }
      if (value instanceof Comparable && expected != null) {
         return ((Comparable) value).compareTo(expected);
      }
      throw new IllegalArgumentException("Cannot compare " + value + " with " + expected);
   }

   private static String text(Object value) {
      return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
   }

   /**
    * The wire names (and simple names) of the managed-object types: the binding interfaces
    * that extend {@link ManagedObject}.
    */
   private static Set<String> managedTypeNames() {
      try {
         VmodlContext.initContext(new String[] { BINDING_PACKAGE });
      } catch (VmodlAlreadyLoadedException e) {
         // loaded by the vmomi client
      }
      ClassLoader loader = VimDataAdapter.class.getClassLoader();
      PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
      MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
      Set<String> types = new TreeSet<String>();
      try {
         for (Resource resource : resolver.getResources(BINDING_CLASSES)) {
            ClassMetadata metadata = readers.getMetadataReader(resource).getClassMetadata();
            if (!metadata.isInterface()) {
               continue;
            }
            Class<?> c = Class.forName(metadata.getClassName(), false, loader);
            if (c != ManagedObject.class && ManagedObject.class.isAssignableFrom(c)) {
               types.add(VmodlTypeMap.Factory.getTypeMap().getVmodlType(c).getWsdlName());
               types.add(c.getSimpleName());
            }
         }
      } catch (IOException | ClassNotFoundException e) {
         throw new IllegalStateException("Cannot list the managed-object types of the bindings", e);
      }
      return types;
   }
}
