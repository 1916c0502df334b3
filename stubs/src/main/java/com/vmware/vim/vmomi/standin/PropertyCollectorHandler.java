// Stands in for the manager server and the maker's other remote services: the property collector.
package com.vmware.vim.vmomi.standin;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.vim.binding.impl.vmodl.DynamicPropertyImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;

/**
 * The property collector: {@code retrievePropertiesEx} walks the object specs (start object, then the
 * traversal specs whose type the object has, following the reference(s) at their path; selection specs
 * name traversal specs of the same filter) and reads the property specs of the objects it reaches from the
 * inventory, all in one page. {@code createFilter} keeps the filter's spec for the client (session) under a
 * new filter reference. {@code waitForUpdatesEx} walks each filter the same way: with an empty version it
 * reports every object a filter reaches (kind enter, each requested property assigned, unset ones with no
 * value), with a later one the objects that entered a filter since (a new filter, an object added to a list
 * view) or left it; when there are none it waits the given time for some and else gives null. Each update
 * set has the next version, "1" first. {@code createPropertyCollector} gives this collector itself; it and
 * {@code createFilter} are journaled. Other methods behave as on any stub.
 */
class PropertyCollectorHandler extends StubHandler {

   private static final int DEFAULT_WAIT_SECONDS = 60;
   /** How often a waiting {@code waitForUpdatesEx} looks for updates. */
   private static final long POLL_MILLIS = 200;

   PropertyCollectorHandler(StandInClient client, ManagedObjectReference ref) {
      super(client, ref);
   }

   @Override
   Object answer(Method method, Object[] args, Type resultType) throws Exception {
      switch (method.getName()) {
         case "retrievePropertiesEx":
            return retrieve((FilterSpec[]) args[0]);
         case "waitForUpdatesEx":
            return waitForUpdates((String) args[0], (WaitOptions) args[1]);
         case "createPropertyCollector":
            client.inventory().journal(ref, method.getName(), args, ref);
            return ref;
         case "createFilter":
            ManagedObjectReference filter = new ManagedObjectReference("PropertyFilter",
                  "session[" + UUID.randomUUID() + "]", serverGuid());
            synchronized (client.filters) {
               client.filters.specs.put(filter, (FilterSpec) args[0]);
            }
            client.inventory().journal(ref, method.getName(), args, filter);
            return filter;
         default:
            return super.answer(method, args, resultType);
      }
   }

   private RetrieveResult retrieve(FilterSpec[] specs) {
      List<ObjectContent> contents = new ArrayList<>();
      for (FilterSpec spec : specs) {
         for (ManagedObjectReference obj : reach(spec)) {
            ObjectContent content = content(obj, spec.propSet);
            if (content != null) {
               contents.add(content);
            }
         }
      }
      return contents.isEmpty() ? null : new RetrieveResult(null, contents.toArray(new ObjectContent[0]));
   }

   /** The objects a filter spec reaches, in the order they are reached. */
   private Set<ManagedObjectReference> reach(FilterSpec spec) {
      Map<String, TraversalSpec> named = new HashMap<>();
      for (ObjectSpec objectSpec : spec.objectSet) {
         collectNames(objectSpec.selectSet, named);
      }
      Set<ManagedObjectReference> reached = new LinkedHashSet<>();
      Set<String> visits = new HashSet<>();
      for (ObjectSpec objectSpec : spec.objectSet) {
         visit(withGuid(objectSpec.obj), objectSpec.selectSet, !Boolean.TRUE.equals(objectSpec.skip), named,
               reached, visits);
      }
      return reached;
   }

   private UpdateSet waitForUpdates(String version, WaitOptions options) {
      int seconds = options != null && options.maxWaitSeconds != null ? options.maxWaitSeconds
            : DEFAULT_WAIT_SECONDS;
      long end = System.currentTimeMillis() + seconds * 1000L;
      if (version == null || version.isEmpty()) {
         synchronized (client.filters) {
            client.filters.reported.clear();
         }
      }
      while (true) {
         UpdateSet updates = updates(client.filters);
         long left = end - System.currentTimeMillis();
         if (updates != null || left <= 0) {
            return updates;
         }
         try {
            Thread.sleep(Math.min(left, POLL_MILLIS));
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }

   /** The objects that entered or left each filter since it last reported, or null when none did. */
   private UpdateSet updates(Filters filters) {
      synchronized (filters) {
         List<FilterUpdate> filterSet = new ArrayList<>();
         for (Map.Entry<ManagedObjectReference, FilterSpec> filter : filters.specs.entrySet()) {
            Set<ManagedObjectReference> reported = filters.reported.computeIfAbsent(filter.getKey(),
                  key -> new HashSet<>());
            Set<ManagedObjectReference> reached = reach(filter.getValue());
            List<ObjectUpdate> objectSet = new ArrayList<>();
            for (ManagedObjectReference obj : reached) {
               Map<String, Object> values = reported.contains(obj) ? null : values(obj, filter.getValue().propSet);
               if (values != null) {
                  reported.add(obj);
                  objectSet.add(update(ObjectUpdate.Kind.enter, obj, values));
               }
            }
            for (Iterator<ManagedObjectReference> it = reported.iterator(); it.hasNext();) {
               ManagedObjectReference obj = it.next();
               if (!reached.contains(obj)) {
                  it.remove();
                  objectSet.add(update(ObjectUpdate.Kind.leave, obj, Map.of()));
               }
            }
            if (!objectSet.isEmpty()) {
               FilterUpdate update = new FilterUpdate();
               update.filter = filter.getKey();
               update.objectSet = objectSet.toArray(new ObjectUpdate[0]);
               filterSet.add(update);
            }
         }
         if (filterSet.isEmpty()) {
            return null;
         }
         UpdateSet updates = new UpdateSet();
         updates.version = String.valueOf(++filters.version);
         updates.filterSet = filterSet.toArray(new FilterUpdate[0]);
         return updates;
      }
   }

   /** An object's update: each value assigned (an unset one with no value). */
   private static ObjectUpdate update(ObjectUpdate.Kind kind, ManagedObjectReference obj, Map<String, Object> values) {
      ObjectUpdate update = new ObjectUpdate();
      update.kind = kind;
      update.obj = obj;
      update.changeSet = values.entrySet().stream().map(e -> {
         Change change = new Change();
         change.name = e.getKey();
         change.op = Change.Op.assign;
         change.val = e.getValue() == Inventory.ABSENT ? null : e.getValue();
         return change;
      }).toArray(Change[]::new);
      return update;
   }

   private void visit(ManagedObjectReference obj, SelectionSpec[] selectSet, boolean report,
         Map<String, TraversalSpec> named, Set<ManagedObjectReference> reached, Set<String> visits) {
      if (obj == null || !client.inventory().contains(obj)
            || !visits.add(obj + "#" + System.identityHashCode(selectSet))) {
         return;
      }
      if (report) {
         reached.add(obj);
      }
      if (selectSet == null) {
         return;
      }
      for (SelectionSpec selection : selectSet) {
         TraversalSpec ts = selection instanceof TraversalSpec ? (TraversalSpec) selection
               : named.get(selection.getName());
         if (ts == null || !isA(obj.getType(), ts.type)) {
            continue;
         }
         Object next = client.inventory().read(obj, ts.path, null, serverGuid());
         List<Object> targets = new ArrayList<>();
         if (next instanceof Object[]) {
            targets.addAll(List.of((Object[]) next));
         } else {
            targets.add(next);
         }
         for (Object target : targets) {
            if (target instanceof ManagedObjectReference) {
               visit((ManagedObjectReference) target, ts.selectSet, !Boolean.TRUE.equals(ts.skip), named, reached,
                     visits);
            }
         }
      }
   }

   /** The requested properties of an object, or null when no property spec is of its type. */
   private ObjectContent content(ManagedObjectReference obj, PropertySpec[] propSet) {
      Map<String, Object> values = values(obj, propSet);
      if (values == null) {
         return null;
      }
      values.values().removeIf(value -> value == Inventory.ABSENT);
      ObjectContent content = new ObjectContent();
      content.obj = obj;
      content.propSet = values.entrySet().stream().map(e -> {
         DynamicProperty p = new DynamicPropertyImpl();
         p.setName(e.getKey());
         p.setVal(e.getValue());
         return p;
      }).toArray(DynamicProperty[]::new);
      return content;
   }

   /**
    * The values of an object's requested properties by path ({@link Inventory#ABSENT} for unset ones), or
    * null when no property spec is of its type.
    */
   private Map<String, Object> values(ManagedObjectReference obj, PropertySpec[] propSet) {
      Set<String> paths = new LinkedHashSet<>();
      boolean matched = false;
      for (PropertySpec ps : propSet) {
         if (!isA(obj.getType(), ps.type)) {
            continue;
         }
         matched = true;
         if (Boolean.TRUE.equals(ps.all)) {
            for (Iterator<String> it = client.inventory().propertyNames(obj); it.hasNext();) {
               paths.add(it.next());
            }
         } else if (ps.pathSet != null) {
            paths.addAll(List.of(ps.pathSet));
         }
      }
      if (!matched) {
         return null;
      }
      Map<String, Object> values = new LinkedHashMap<>();
      for (String path : paths) {
         values.put(path, client.inventory().read(obj, path, null, serverGuid()));
      }
      return values;
   }

   /** Whether objects of that type are of the spec's type (the same or a subtype). */
   private static boolean isA(String type, TypeName specType) {
      String wanted = specType instanceof TypeNameImpl ? ((TypeNameImpl) specType).getWsdlName()
            : specType == null ? null : specType.getName();
      if (wanted == null || type.equals(wanted)) {
         return wanted != null;
      }
      Class<?> c = Inventory.managedType(type);
      Class<?> w = Inventory.managedType(wanted);
      return c != null && w != null && w.isAssignableFrom(c);
   }

   private static void collectNames(SelectionSpec[] selectSet, Map<String, TraversalSpec> named) {
      if (selectSet == null) {
         return;
      }
      for (SelectionSpec s : selectSet) {
         if (s instanceof TraversalSpec && s.getName() != null && named.putIfAbsent(s.getName(), (TraversalSpec) s) == null) {
            collectNames(((TraversalSpec) s).selectSet, named);
         } else if (s instanceof TraversalSpec && s.getName() == null) {
            collectNames(((TraversalSpec) s).selectSet, named);
         }
      }
   }

   private ManagedObjectReference withGuid(ManagedObjectReference obj) {
      return obj == null || obj.getServerGuid() != null ? obj
            : new ManagedObjectReference(obj.getType(), obj.getValue(), serverGuid());
   }

   /** The filters a client (session) created on the collector, the objects each reported, the last version. */
   static final class Filters {
      final Map<ManagedObjectReference, FilterSpec> specs = new LinkedHashMap<>();
      final Map<ManagedObjectReference, Set<ManagedObjectReference>> reported = new HashMap<>();
      int version;
   }
}
