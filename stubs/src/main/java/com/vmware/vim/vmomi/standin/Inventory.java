// Stands in for the manager server and the maker's other remote services: their objects, read from JSON files.
package com.vmware.vim.vmomi.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * The objects of the stand-in servers, read once from every {@code *.json} file of the inventory folder
 * (system property {@code vmomi.standin.inventory}, default {@code stubs/inventory}; one file per part, so
 * parts add their objects side by side), and the journal of the calls that would change them (system
 * property {@code vmomi.standin.journal}, default {@code target/journal.log}). Nothing is ever written
 * back into the inventory.
 *
 * <p>Inventory file format: one JSON object whose members are the managed objects, keyed
 * {@code "<type>:<value>"} as in their references:
 * <pre>
 * {
 *   "VirtualMachine:vm-21": {
 *     "properties": {
 *       "name": "web-01",
 *       "runtime": { "powerState": "poweredOn", "host": {"type": "HostSystem", "value": "host-12"} },
 *       "config": { "hardware": { "device": [
 *          { "_type": "vim.vm.device.VirtualDisk", "key": 2000, "capacityInKB": 16777216 } ] } }
 *     },
 *     "answers": {
 *       "acquireTicket": { "ticket": "...", "host": "localhost" },
 *       "queryChangedDiskAreas": { "_type": "vim.fault.FileFault", "message": "no such disk" }
 *     }
 *   }
 * }
 * </pre>
 * <ul>
 * <li>{@code properties}: the property values by property name, mapped onto the binding classes by
 * their public fields (names as in the binding classes, enum constants by name, dates as ISO-8601 text or
 * epoch milliseconds). A {@code "_type"} member names the concrete binding class relative to
 * {@code com.vmware.vim.binding.} where the value's class is a subclass of the declared one (nested
 * classes with dots, {@code "vim.TaskInfo.State"}). A managed-object reference is
 * {@code {"type": "HostSystem", "value": "host-12"}}; its server guid, when left out, is that of the
 * object it was read from. A property getter {@code getX()} (or {@code getX(Future)}) reads property
 * {@code x}; a property the file leaves out is unset (null).</li>
 * <li>{@code answers} (optional): the answer of an operation (any other method) by method name, mapped
 * onto the method's result type; an answer whose {@code "_type"} is a fault class is thrown. An
 * operation without an answer returns a completed task when its result is a managed-object reference
 * (a {@code Task:standin-task-N} whose {@code info} reads {@code state = success}), else null, an empty
 * array, false or 0.</li>
 * </ul>
 * Every operation is appended to the journal: time, object, method, the arguments as JSON and the answer.
 * Reading or calling an object the inventory does not hold throws {@link ManagedObjectNotFound}.
 */
public final class Inventory {

   private static volatile Inventory instance;

   private final ObjectMapper mapper = JsonMapping.newMapper();
   private final Map<String, ObjectNode> objects = new ConcurrentHashMap<>();
   private final Path journal;
   private final AtomicInteger taskCount = new AtomicInteger();

   private Inventory(Path folder, Path journal) {
      this.journal = journal;
      File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".json"));
      if (files != null) {
         Arrays.sort(files);
         for (File file : files) {
            try {
               for (Iterator<Map.Entry<String, JsonNode>> it = mapper.readTree(file).fields(); it.hasNext();) {
                  Map.Entry<String, JsonNode> e = it.next();
                  objects.put(e.getKey(), (ObjectNode) e.getValue());
               }
            } catch (IOException | ClassCastException e) {
               throw new IllegalStateException("Cannot read the inventory file " + file, e);
            }
         }
      }
      try {
         VmodlContext.initContext(new String[] { "com.vmware.vim.binding" });
      } catch (VmodlAlreadyLoadedException e) {
         // loaded by an earlier start
      }
   }

   /** The inventory of this process, loaded on first use. */
   public static Inventory get() {
      if (instance == null) {
         synchronized (Inventory.class) {
            if (instance == null) {
               instance = new Inventory(
                     Paths.get(System.getProperty("vmomi.standin.inventory", "stubs/inventory")),
                     Paths.get(System.getProperty("vmomi.standin.journal", "target/journal.log")));
            }
         }
      }
      return instance;
   }

   /** Whether the inventory holds that object. */
   public boolean contains(ManagedObjectReference ref) {
      return objects.containsKey(key(ref));
   }

   /** The binding interface of a managed-object type name, or null. */
   public static Class<?> managedType(String type) {
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      return vmodlType == null ? null : vmodlType.getTypeClass();
   }

   /**
    * Reads a property path ({@code "summary.runtime.powerState"}) of an object as the given type, or as
    * the type its binding interface and data classes declare when the type is null. Gives
    * {@link #ABSENT} when the object does not set it.
    */
   Object read(ManagedObjectReference ref, String path, Type type, String serverGuid) {
      String[] names = path.split("\\.");
      JsonNode node = object(ref).path("properties").path(names[0]);
      Type declared = type != null ? type : getterType(managedType(ref.getType()), names[0]);
      for (int i = 1; i < names.length && !node.isMissingNode(); i++) {
         Class<?> c = node.has(JsonMapping.TYPE) ? JsonMapping.bindingClass(node.get(JsonMapping.TYPE).asText())
               : raw(declared);
         declared = fieldType(c, names[i]);
         node = node.path(names[i]);
      }
      if (node.isMissingNode()) {
         return ABSENT;
      }
      return JsonMapping.toJava(mapper, node, declared, serverGuid);
   }

   /** What {@link #read} gives for a property the object does not set. */
   static final Object ABSENT = new Object();

   /** The property names an object sets. */
   Iterator<String> propertyNames(ManagedObjectReference ref) {
      return object(ref).path("properties").fieldNames();
   }

   /** The inventory's answer of an operation: the JSON value, or null when it names none. */
   public JsonNode answer(ManagedObjectReference ref, String method) {
      return object(ref).path("answers").get(method);
   }

   Object toJava(JsonNode node, Type type, String serverGuid) {
      return JsonMapping.toJava(mapper, node, type, serverGuid);
   }

   /** Issues a task of an operation on an object; the task is complete at once. */
   ManagedObjectReference newTask(ManagedObjectReference entity, String method, String serverGuid) {
      String value = "standin-task-" + taskCount.incrementAndGet();
      ObjectNode info = mapper.createObjectNode();
      String now = Instant.now().toString();
      info.put("key", value);
      info.putObject("task").put("type", "Task").put("value", value);
      info.put("name", method);
      info.put("descriptionId", entity.getType() + "." + method);
      info.putObject("entity").put("type", entity.getType()).put("value", entity.getValue());
      JsonNode name = object(entity).path("properties").get("name");
      if (name != null) {
         info.set("entityName", name);
      }
      info.put("state", "success");
      info.put("cancelled", false);
      info.put("cancelable", false);
      info.put("queueTime", now);
      info.put("startTime", now);
      info.put("completeTime", now);
      ObjectNode task = mapper.createObjectNode();
      task.putObject("properties").set("info", info);
      objects.put("Task:" + value, task);
      return new ManagedObjectReference("Task", value, serverGuid);
   }

   /** Appends a line to the journal: time, object, method, arguments and answer as JSON. */
   public synchronized void journal(ManagedObjectReference ref, String method, Object[] args, Object answer) {
      String line;
      try {
         line = Instant.now() + " " + key(ref) + " " + method + " " + mapper.writeValueAsString(args) + " -> "
               + mapper.writeValueAsString(answer) + System.lineSeparator();
      } catch (JsonProcessingException e) {
         line = Instant.now() + " " + key(ref) + " " + method + " " + Arrays.toString(args) + " -> " + answer
               + System.lineSeparator();
      }
      try {
         if (journal.getParent() != null) {
            Files.createDirectories(journal.getParent());
         }
         try (Writer w = Files.newBufferedWriter(journal, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
               StandardOpenOption.APPEND)) {
            w.write(line);
         }
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot write the journal " + journal, e);
      }
   }

   private ObjectNode object(ManagedObjectReference ref) {
      ObjectNode node = objects.get(key(ref));
      if (node == null) {
         throw new ManagedObjectNotFound(ref);
      }
      return node;
   }

   private static String key(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }

   /** The declared type of property {@code name} of a managed-object type: its getter's result. */
   private static Type getterType(Class<?> managedType, String name) {
      if (managedType != null) {
         String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
         for (Method m : managedType.getMethods()) {
            if (m.getName().equals(getter) && m.getParameterCount() == 0) {
               return m.getGenericReturnType();
            }
         }
      }
      return Object.class;
   }

   /** The declared type of the public field {@code name} of a data class. */
   private static Type fieldType(Class<?> c, String name) {
      try {
         Field f = c.getField(name);
         return Modifier.isStatic(f.getModifiers()) ? Object.class : f.getGenericType();
      } catch (NoSuchFieldException e) {
         return Object.class;
      }
   }

   static Class<?> raw(Type type) {
      if (type instanceof Class) {
         return (Class<?>) type;
      }
      if (type instanceof ParameterizedType) {
         return (Class<?>) ((ParameterizedType) type).getRawType();
      }
      return Object.class;
   }
}
