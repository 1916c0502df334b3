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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vim.binding.vmodl.DataObject;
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
 * <p>Files are read {@code core.json} first, then the others in name order. An object whose key an
 * earlier file holds already is merged into that one, so that a part's file adds to an object another
 * file defines (a manager in the service content, a child in a datacenter's folder): its answers are
 * added, one of the same name replacing the earlier one; its properties are merged, members of two JSON
 * objects member by member, two arrays joined (the later file's elements after the earlier ones, an
 * element equal to one there left out), any other value of the later file replacing the earlier one.
 * In every string, {@code ${name}} stands for the system property of that name (left as
 * written when it is not set), e.g. the address of a stand-in this process serves.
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
 * onto the method's result type; an answer named {@code "findExtension(com.vmware.rbd)"} answers only the
 * calls whose arguments, as text (a reference as {@code Type:value}, an array as its elements' text joined
 * by {@code ", "} in brackets, a data object as its JSON in the journal, e.g.
 * {@code "retrieveContent([{\"uniqueId\":\"pol-1\"}])"}) joined by {@code ", "}, are the
 * parenthesized ones, before the answer that the stand-in works out from the arguments of some operations
 * ({@link Operations}) and before the answer named by the method alone; an answer whose {@code "_type"} is
 * a fault class is thrown; an answer {@code {"_property": "content"}} is the object's value of that
 * property. An operation without an answer returns a completed task when it runs as a task (its result is a
 * managed-object reference and it neither looks an object up nor makes one at once, see
 * {@link StubHandler#isTaskMethod}; a {@code Task:standin-task-N} whose {@code info} reads
 * {@code state = success}), else null, an empty array, false or 0.</li>
 * </ul>
 * Every operation is appended to the journal: time, object, method, the arguments as JSON and the answer (a
 * fault as the file format writes one: its {@code "_type"}, {@code "message"} and members).
 * Reading or calling an object the inventory does not hold throws {@link ManagedObjectNotFound}.
 */
public final class Inventory {

   private static volatile Inventory instance;

   /** The file read first, whose objects the others add to. */
   private static final String CORE = "core.json";
   /** An answer that is the value of a property of the object. */
   private static final String PROPERTY = "_property";
   private static final String BINDING = "com.vmware.vim.binding.";
   private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

   private final ObjectMapper mapper = JsonMapping.newMapper();
   private final Map<String, ObjectNode> objects = new ConcurrentHashMap<>();
   private final Path journal;
   private final AtomicInteger lastNumber = new AtomicInteger();

   private Inventory(Path folder, Path journal) {
      this.journal = journal;
      File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".json"));
      if (files != null) {
         Arrays.sort(files, Comparator.comparing((File file) -> !file.getName().equals(CORE))
               .thenComparing(File::getName));
         for (File file : files) {
            try {
               for (Iterator<Map.Entry<String, JsonNode>> it = mapper.readTree(file).fields(); it.hasNext();) {
                  Map.Entry<String, JsonNode> e = it.next();
                  ObjectNode object = (ObjectNode) substitute(e.getValue());
                  ObjectNode known = objects.putIfAbsent(e.getKey(), object);
                  if (known != null) {
                     merge(known, object.path("properties"), "properties");
                     merge(known, object.path("answers"), "answers");
                  }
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

   /**
    * Adds the properties or the answers ({@code member}) of an object of a later file to those of the
    * object of the same key: see the file format above.
    */
   private static void merge(ObjectNode known, JsonNode added, String member) {
      if (!added.isObject()) {
         return;
      }
      JsonNode into = known.get(member);
      if (!(into instanceof ObjectNode)) {
         known.set(member, added);
      } else if ("answers".equals(member)) {
         ((ObjectNode) into).setAll((ObjectNode) added);
      } else {
         merge((ObjectNode) into, (ObjectNode) added);
      }
   }

   /** Merges the members of an object of a later file into those of the earlier one. */
   private static void merge(ObjectNode into, ObjectNode from) {
      for (Iterator<Map.Entry<String, JsonNode>> it = from.fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> e = it.next();
         JsonNode known = into.get(e.getKey());
         if (known instanceof ObjectNode && e.getValue() instanceof ObjectNode) {
            merge((ObjectNode) known, (ObjectNode) e.getValue());
         } else if (known instanceof ArrayNode && e.getValue() instanceof ArrayNode) {
            ArrayNode elements = (ArrayNode) known;
            for (JsonNode element : e.getValue()) {
               boolean present = false;
               for (JsonNode k : elements) {
                  present |= k.equals(element);
               }
               if (!present) {
                  elements.add(element);
               }
            }
         } else {
            into.set(e.getKey(), e.getValue());
         }
      }
   }

   /** The value with {@code ${name}} in its strings replaced by the system property of that name. */
   private static JsonNode substitute(JsonNode node) {
      if (node.isTextual()) {
         Matcher m = PLACEHOLDER.matcher(node.asText());
         StringBuilder text = new StringBuilder();
         while (m.find()) {
            m.appendReplacement(text, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
         }
         return TextNode.valueOf(m.appendTail(text).toString());
      }
      if (node.isObject()) {
         for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            e.setValue(substitute(e.getValue()));
         }
      } else if (node.isArray()) {
         for (int i = 0; i < node.size(); i++) {
            ((ArrayNode) node).set(i, substitute(node.get(i)));
         }
      }
      return node;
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

   /**
    * The inventory's answer of an operation that names these arguments (not the one named by the method
    * alone): the JSON value, or null when it names none.
    */
   JsonNode answer(ManagedObjectReference ref, String method, Object... args) {
      StringBuilder text = new StringBuilder(method).append('(');
      for (int i = 0; i < args.length; i++) {
         text.append(i > 0 ? ", " : "").append(text(args[i]));
      }
      return property(ref, object(ref).path("answers").get(text.append(')').toString()));
   }

   /**
    * An argument as text: a reference as {@code Type:value}, an array as its elements in brackets, a data
    * object as its JSON in the journal.
    */
   private String text(Object arg) {
      if (arg instanceof Object[]) {
         StringBuilder text = new StringBuilder("[");
         for (Object element : (Object[]) arg) {
            text.append(text.length() > 1 ? ", " : "").append(text(element));
         }
         return text.append(']').toString();
      }
      if (arg instanceof DataObject) {
         try {
            return mapper.writeValueAsString(arg);
         } catch (JsonProcessingException e) {
            return String.valueOf(arg);
         }
      }
      return arg instanceof ManagedObjectReference ? key((ManagedObjectReference) arg) : String.valueOf(arg);
   }

   /** The inventory's answer of an operation: the JSON value, or null when it names none. */
   public JsonNode answer(ManagedObjectReference ref, String method) {
      return property(ref, object(ref).path("answers").get(method));
   }

   /** The answer, or the property of the object it names. */
   private JsonNode property(ManagedObjectReference ref, JsonNode answer) {
      if (answer != null && answer.size() == 1 && answer.has(PROPERTY)) {
         return object(ref).path("properties").get(answer.get(PROPERTY).asText());
      }
      return answer;
   }

   Object toJava(JsonNode node, Type type, String serverGuid) {
      return JsonMapping.toJava(mapper, node, type, serverGuid);
   }

   /** Issues a task of an operation on an object; the task is complete at once. */
   ManagedObjectReference newTask(ManagedObjectReference entity, String method, String serverGuid) {
      return newTask(entity, method, serverGuid, null, null);
   }

   /**
    * Issues a task of an operation, complete at once with that result (JSON as the inventory writes it; may
    * be null).
    *
    * @param entity the object the task is of; one the inventory does not hold as a managed object (e.g. a
    *        vAPI service) is not named
    * @param activationId the activation id of the call that started it; null for none
    */
   public ManagedObjectReference newTask(ManagedObjectReference entity, String method, String serverGuid,
         JsonNode result, String activationId) {
      String value = "standin-task-" + lastNumber.incrementAndGet();
      ObjectNode info = mapper.createObjectNode();
      String now = Instant.now().toString();
      info.put("key", value);
      info.putObject("task").put("type", "Task").put("value", value);
      info.put("name", method);
      info.put("descriptionId", entity.getType() + "." + method);
      if (contains(entity) && managedType(entity.getType()) != null) {
         info.putObject("entity").put("type", entity.getType()).put("value", entity.getValue());
         JsonNode name = object(entity).path("properties").get("name");
         if (name != null) {
            info.set("entityName", name);
         }
      }
      if (result != null) {
         info.set("result", result);
      }
      if (activationId != null) {
         info.put("activationId", activationId);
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

   /** The infos of the tasks, oldest first (by queue time, then key). */
   List<JsonNode> taskInfos() {
      List<JsonNode> infos = new ArrayList<>();
      for (Map.Entry<String, ObjectNode> e : objects.entrySet()) {
         if (e.getKey().startsWith("Task:")) {
            infos.add(e.getValue().path("properties").path("info"));
         }
      }
      infos.sort(Comparator.comparing((JsonNode info) -> info.path("queueTime").asText())
            .thenComparing(info -> info.path("key").asText()));
      return infos;
   }

   /**
    * A history collector of that type ({@code TaskHistoryCollector}, {@code EventHistoryCollector}) whose
    * latest page holds those items (as they are now); its {@code readNext} reads the page.
    */
   ManagedObjectReference newCollector(String type, ArrayNode page) {
      ManagedObjectReference collector = newReference(type, "standin-collector-");
      ObjectNode object = mapper.createObjectNode();
      object.putObject("properties").set("latestPage", page);
      object.putObject("answers").putObject("readNext").put(PROPERTY, "latestPage");
      objects.put(key(collector), object);
      return collector;
   }

   /**
    * A new object of that type, {@code standin-<type>-N}, that the stand-in holds from then on with those
    * properties and answers (as the inventory writes them; answers may be null); no other object changes.
    */
   public ManagedObjectReference newObject(String type, ObjectNode properties, ObjectNode answers) {
      return newObject(type, "standin-" + type.toLowerCase(Locale.ROOT) + "-", properties, answers);
   }

   /** A new object as {@link #newObject(String, ObjectNode, ObjectNode)}, whose value is the prefix and a number. */
   public ManagedObjectReference newObject(String type, String prefix, ObjectNode properties, ObjectNode answers) {
      ManagedObjectReference ref = newReference(type, prefix);
      hold(ref, properties, answers);
      return ref;
   }

   /** Holds a new object of that reference from then on, with those properties and answers (may be null). */
   public void hold(ManagedObjectReference ref, ObjectNode properties, ObjectNode answers) {
      ObjectNode object = mapper.createObjectNode();
      object.set("properties", properties);
      if (answers != null) {
         object.set("answers", answers);
      }
      objects.put(key(ref), object);
   }

   /** Holds no object of that reference from then on. */
   public void drop(ManagedObjectReference ref) {
      objects.remove(key(ref));
   }

   /** The answers of an object, which a stand-in may change (an object the inventory lacks is held from then on). */
   public ObjectNode answers(ManagedObjectReference ref) {
      ObjectNode object = objects.computeIfAbsent(key(ref), key -> mapper.createObjectNode());
      return object.has("answers") ? (ObjectNode) object.get("answers") : object.putObject("answers");
   }

   /** The properties of an object, to which a stand-in may add (a value is replaced, not changed in place). */
   ObjectNode properties(ManagedObjectReference ref) {
      ObjectNode object = object(ref);
      return object.has("properties") ? (ObjectNode) object.get("properties") : object.putObject("properties");
   }

   /** A new reference of that type, whose value is the prefix and a number this process gives once. */
   ManagedObjectReference newReference(String type, String prefix) {
      return new ManagedObjectReference(type, prefix + lastNumber.incrementAndGet());
   }

   /** An object of one of those types whose property is that text, or null. */
   ManagedObjectReference find(String property, String value, String... types) {
      return find(properties -> value.equals(properties.path(property).asText(null)), types);
   }

   /** An object of one of those types whose properties (as the inventory writes them) match, or null. */
   ManagedObjectReference find(Predicate<JsonNode> match, String... types) {
      List<ManagedObjectReference> found = findAll(match, types);
      return found.isEmpty() ? null : found.get(0);
   }

   /** The objects of one of those types whose properties match, by key. */
   List<ManagedObjectReference> findAll(Predicate<JsonNode> match, String... types) {
      List<ManagedObjectReference> found = new ArrayList<>();
      objects.keySet().stream().sorted().forEach(key -> {
         String[] typeAndValue = key.split(":", 2);
         if (Arrays.asList(types).contains(typeAndValue[0]) && match.test(objects.get(key).path("properties"))) {
            found.add(new ManagedObjectReference(typeAndValue[0], typeAndValue[1]));
         }
      });
      return found;
   }

   /**
    * Whether an object of the inventory names that address ({@code host} or {@code host:port}): as a text of its
    * own (a host's name) or as the address of a URL in a text.
    */
   public boolean names(String address) {
      Pattern named = Pattern.compile("[\"/]" + Pattern.quote(String.valueOf(address)) + "[\"/?#]");
      return address != null && objects.values().stream().anyMatch(object -> named.matcher(object.toString()).find());
   }

   /** A property of an object as the inventory writes it, a missing node when it is not set. */
   public JsonNode value(ManagedObjectReference ref, String property) {
      return object(ref).path("properties").path(property);
   }

   /** A Java value as the inventory writes it (without {@code "_type"}). */
   JsonNode toJson(Object value) {
      return mapper.valueToTree(value);
   }

   /**
    * Changes the objects a list view shows (its property {@code view}): on reset they become {@code add},
    * else {@code add} joins them and {@code remove} leaves them.
    */
   synchronized void changeView(ManagedObjectReference ref, ManagedObjectReference[] add,
         ManagedObjectReference[] remove, boolean reset) {
      ObjectNode properties = (ObjectNode) object(ref).path("properties");
      Map<String, JsonNode> view = new LinkedHashMap<>();
      if (!reset) {
         properties.path("view").forEach(
               node -> view.put(node.path("type").asText() + ":" + node.path("value").asText(), node));
      }
      for (ManagedObjectReference obj : add == null ? new ManagedObjectReference[0] : add) {
         ObjectNode node = mapper.createObjectNode().put("type", obj.getType()).put("value", obj.getValue());
         view.putIfAbsent(key(obj), obj.getServerGuid() == null ? node : node.put("serverGuid", obj.getServerGuid()));
      }
      for (ManagedObjectReference obj : remove == null ? new ManagedObjectReference[0] : remove) {
         view.remove(key(obj));
      }
      properties.set("view", mapper.createArrayNode().addAll(view.values()));
   }

   /**
    * A call's arguments as the journal writes them: an argument, or an element of an array argument, of
    * another binding class than its parameter's names its class ({@code "_type"}), as members do.
    */
   Object[] arguments(Object[] args, Class<?>[] parameters) {
      Object[] written = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
         written[i] = typed(mapper.valueToTree(args[i]), args[i], parameters[i]);
      }
      return written;
   }

   private JsonNode typed(JsonNode node, Object value, Class<?> declared) {
      if (value instanceof Object[] && declared.isArray()) {
         for (int i = 0; i < node.size(); i++) {
            ((ArrayNode) node).set(i, typed(node.get(i), ((Object[]) value)[i], declared.getComponentType()));
         }
      } else if (node.isObject() && JsonMapping.namesClass(value.getClass(), declared)) {
         return mapper.createObjectNode().put(JsonMapping.TYPE, JsonMapping.typeName(value.getClass()))
               .setAll((ObjectNode) node);
      }
      return node;
   }

   /** Appends a line to the journal: time, object, method, arguments and answer as JSON. */
   public synchronized void journal(ManagedObjectReference ref, String method, Object[] args, Object answer) {
      if (answer instanceof Throwable) {
         answer = fault((Throwable) answer);
      }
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

   /**
    * A fault as the journal writes it, as the inventory reads one: its class ({@code "_type"}), its message and
    * its members.
    */
   private JsonNode fault(Throwable fault) {
      Class<?> c = fault.getClass();
      ObjectNode node = mapper.createObjectNode().put(JsonMapping.TYPE,
            c.getName().startsWith(BINDING) ? JsonMapping.typeName(c) : c.getName());
      if (fault.getMessage() != null) {
         node.put("message", fault.getMessage());
      }
      JsonNode members = mapper.valueToTree(fault);
      return members.isObject() ? node.setAll((ObjectNode) members) : node;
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
