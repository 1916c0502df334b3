// Stands in for the maker's library: the objects that the vAPI services' create calls make.
package com.vmware.vapi.internal.standin;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;

/**
 * The objects that the create operations of the vAPI services make: each answers a fresh id
 * {@code standin-<kind>-N} (as the manager server's stand-in answers {@code standin-<type>-N}), an object the
 * stand-in holds from then on with what was sent, so that the later calls on that id read it back; no object that
 * exists changes but the lists of libraries and items, which list the new ones:
 * <ul>
 * <li>{@code content.LocalLibrary.create} and {@code SubscribedLibrary.create}: a library
 * ({@code com.vmware.content.Library:standin-library-N}) whose {@code get} is the create spec with its id, in the
 * {@code list} of {@code com.vmware.content.Library:*};</li>
 * <li>{@code content.library.Item.create}: an item ({@code com.vmware.content.library.Item:standin-item-N}) whose
 * {@code get} is the create spec with its id and content version 1; {@code copy}: an item whose {@code get} is that
 * of the source item with the members the spec sets and its id, and whose files ({@code list} of
 * {@code com.vmware.content.library.item.File:<id>}) are the source's, their content copied where the transfer
 * stand-in keeps it ({@link LibrarySessions}) (a source the inventory lacks: NotFound);
 * {@code vcenter.vm_template.LibraryItems.create}: a template item of the spec's library, name and description, of
 * content version 1;
 * each in the {@code list} of {@code com.vmware.content.library.Item:<its library>};</li>
 * <li>{@code LibraryItems.deploy} and {@code library_items.CheckOuts.checkOut}: a virtual machine of the manager
 * server ({@code VirtualMachine:standin-virtualmachine-N}) with the spec's name, and the folder ({@code parent}) and
 * resource pool of its placement;</li>
 * <li>{@code vcenter.ovf.ExportSession.create}: a session ({@code standin-exportsession-N}) whose {@code get} is
 * ready with the files of the export, each at {@code https://localhost/ovf/<session>/<file>}: the OVF descriptor
 * named after the spec (its size not known yet, 0) and a disk for each virtual disk of the source machine (of its
 * capacity);</li>
 * <li>{@code content.TrustedCertificates.create}: a certificate ({@code standin-certificate-N}) whose {@code get}
 * is the create spec;</li>
 * <li>{@code content.library.Subscriptions.create}: a subscription ({@code standin-subscription-N}) whose {@code get}
 * is the create spec with its library;</li>
 * <li>{@code vcenter.ovf.ImportSession.createForResourcePool}: a session ({@code standin-importsession-N}) whose
 * {@code get} has the files of its source (the descriptor a pull source names, at that address, or the files of a
 * library item) and waits for its parameters (a push source: for its descriptor).</li>
 * </ul>
 * The {@code update} of a library or item made here sets the members the spec sets; its {@code delete} removes it
 * (a library with its items) from the stand-in and from its list, and an item's files from the transfer stand-in.
 * The task that a call with an activation id starts carries the id as its result (see {@link VapiStandIn}).
 */
final class Creations {

   private static final String CONTENT = "com.vmware.content.";
   private static final String LIBRARY = CONTENT + "Library";
   private static final String ITEM = CONTENT + "library.Item";
   private static final String IMPORT = "com.vmware.vcenter.ovf.ImportSession";
   private static final String FILES = CONTENT + "library.item.File";
   private static final String TEMPLATES = "com.vmware.vcenter.vm_template.";
   private static final String VIRTUAL_DISK = "vim.vm.device.VirtualDisk";
   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

   /** The objects made here, {@code <service>:<id>}. */
   private static final Set<String> MADE = ConcurrentHashMap.newKeySet();

   private Creations() {
   }

   /**
    * The fresh id that a create operation answers, or null for another operation (the update or delete of an
    * object made here changes it first).
    */
   static JsonNode answer(String service, String operation, Object[] args) {
      switch (service + "." + operation) {
         case CONTENT + "LocalLibrary.create":
         case CONTENT + "SubscribedLibrary.create":
            return listed(LIBRARY, VapiStandIn.SERVICE, held(LIBRARY, "standin-library-", id -> spec(args[1])));
         case ITEM + ".create":
            return item(held(ITEM, "standin-item-", id -> spec(args[1]).put("contentVersion", "1")));
         case ITEM + ".copy":
            return copy((String) args[1], spec(args[2]));
         case TEMPLATES + "LibraryItems.create":
            return item(held(ITEM, "standin-item-", id -> template(VapiStandIn.toJson(args[0]))));
         case CONTENT + "Library.update":
         case CONTENT + "LocalLibrary.update":
         case CONTENT + "SubscribedLibrary.update":
            return update(LIBRARY, (String) args[0], args[1]);
         case ITEM + ".update":
            return update(ITEM, (String) args[0], args[1]);
         case CONTENT + "LocalLibrary.delete":
         case CONTENT + "SubscribedLibrary.delete":
            return delete(LIBRARY, (String) args[0]);
         case ITEM + ".delete":
            return delete(ITEM, (String) args[0]);
         case CONTENT + "library.Subscriptions.create":
            return held(CONTENT + "library.Subscriptions", "standin-subscription-",
                  id -> spec(args[2]).put("libraryId", (String) args[1]));
         case IMPORT + ".createForResourcePool":
            return held(IMPORT, "standin-importsession-", id -> importSession(VapiStandIn.toJson(args[4])));
         case TEMPLATES + "LibraryItems.deploy":
         case TEMPLATES + "library_items.CheckOuts.checkOut":
            return machine(VapiStandIn.toJson(args[1]));
         case "com.vmware.vcenter.ovf.ExportSession.create":
            return held("com.vmware.vcenter.ovf.ExportSession", "standin-exportsession-",
                  id -> exportSession(id, VapiStandIn.toJson(args[1]), VapiStandIn.toJson(args[2])));
         case CONTENT + "TrustedCertificates.create":
            return held(CONTENT + "TrustedCertificates", "standin-certificate-", id -> spec(args[0]));
         default:
            return null;
      }
   }

   /**
    * A new object of that service, whose {@code get} answers the given value (with its {@code id}); its id as the
    * answer.
    */
   private static JsonNode held(String service, String prefix, Function<String, ObjectNode> get) {
      ObjectNode answers = JSON.objectNode();
      String id = Inventory.get().newObject(service, prefix, JSON.objectNode(), answers).getValue();
      answers.set("get", get.apply(id).put("id", id));
      MADE.add(service + ":" + id);
      return TextNode.valueOf(id);
   }

   /** Whether the stand-in made that object. */
   static boolean made(String service, String id) {
      return MADE.contains(service + ":" + id);
   }

   /** A new item, listed among the items of its library; its id as the answer. */
   private static JsonNode item(JsonNode id) {
      return listed(ITEM, VapiStandIn.answer(ref(ITEM, id.asText()), "get").path("libraryId").asText(), id);
   }

   /** Adds the id to the {@code list} of that object; the id as the answer. */
   private static JsonNode listed(String service, String value, JsonNode id) {
      ObjectNode answers = Inventory.get().answers(ref(service, value));
      ArrayNode list = answers.path("list").isArray() ? answers.get("list").deepCopy() : JSON.arrayNode();
      list.add(id);
      answers.set("list", list);
      return id;
   }

   /** Removes the id from the {@code list} of that object. */
   private static void unlisted(String service, String value, String id) {
      ObjectNode answers = Inventory.get().answers(ref(service, value));
      ArrayNode list = JSON.arrayNode();
      answers.path("list").forEach(listed -> {
         if (!listed.asText().equals(id)) {
            list.add(listed);
         }
      });
      answers.set("list", list);
   }

   /** Sets the members the spec sets in the {@code get} of a library or item made here. */
   private static JsonNode update(String service, String id, Object spec) {
      if (made(service, id)) {
         ((ObjectNode) VapiStandIn.answer(ref(service, id), "get")).setAll(spec(spec));
      }
      return null;
   }

   /** Removes a library or item made here (a library with its items) from the stand-in and from its list. */
   private static JsonNode delete(String service, String id) {
      if (!MADE.remove(service + ":" + id)) {
         return null;
      }
      if (service.equals(LIBRARY)) {
         JsonNode items = VapiStandIn.answer(ref(ITEM, id), "list");
         if (items != null) {
            items.forEach(item -> delete(ITEM, item.asText()));
         }
         Inventory.get().drop(ref(ITEM, id));
         unlisted(LIBRARY, VapiStandIn.SERVICE, id);
      } else {
         unlisted(ITEM, VapiStandIn.answer(ref(ITEM, id), "get").path("libraryId").asText(), id);
         JsonNode files = VapiStandIn.answer(ref(FILES, id), "list");
         for (JsonNode file : files != null ? files : JSON.arrayNode()) {
            LibrarySessions.transfer("DELETE", LibrarySessions.endpoint("data", id, file.path("name").asText()), null);
         }
         Inventory.get().drop(ref(FILES, id));
      }
      Inventory.get().drop(ref(service, id));
      return null;
   }

   /** A copy of the source item, with the members the spec sets, and the source's files. */
   private static JsonNode copy(String source, ObjectNode spec) {
      JsonNode item = VapiStandIn.answer(new ManagedObjectReference(ITEM, source, null), "get");
      if (item == null) {
         ObjectNode error = JSON.objectNode().put("_type", "com.vmware.vapi.std.errors.NotFound");
         error.putArray("messages").addObject().put("id", "com.vmware.content.library.item.not_found")
               .put("defaultMessage", "No library item " + source + ".");
         return error;
      }
      JsonNode copy = item(held(ITEM, "standin-item-", id -> ((ObjectNode) item.deepCopy()).setAll(spec)));
      JsonNode files = VapiStandIn.answer(new ManagedObjectReference(FILES, source, null), "list");
      if (files != null) {
         ObjectNode answers = JSON.objectNode();
         answers.set("list", files);
         Inventory.get().hold(new ManagedObjectReference(FILES, copy.asText(), null), JSON.objectNode(), answers);
         for (JsonNode file : files) {
            String name = file.path("name").asText();
            byte[] content = LibrarySessions.transfer("GET", LibrarySessions.endpoint("download", source, name), null);
            if (content != null) {
               LibrarySessions.transfer("PUT", LibrarySessions.endpoint("data", copy.asText(), name), content);
            }
         }
      }
      return copy;
   }

   /** The item of a template made from a machine: of the spec's library, name and description. */
   private static ObjectNode template(JsonNode spec) {
      ObjectNode item = JSON.objectNode().put("type", "vm-template").put("contentVersion", "1");
      String[][] members = { { "libraryId", "library" }, { "name", "name" }, { "description", "description" } };
      for (String[] member : members) {
         if (spec.has(member[1])) {
            item.set(member[0], spec.get(member[1]));
         }
      }
      return item;
   }

   /**
    * The info of a new import session: the files of its source (the descriptor a pull source names, at that
    * address; the files of a library item, at its download address), waiting for its parameters (a push source:
    * for its descriptor).
    */
   private static ObjectNode importSession(JsonNode spec) {
      boolean push = "PUSH_SOURCE".equals(spec.path("sourceType").asText());
      ObjectNode info = JSON.objectNode().put("state", push ? "IMPORT_OVF_TRANSFER" : "IMPORT_SELECTING_OVF_PARAMS");
      ArrayNode files = info.putArray("files");
      String source = spec.path("pullSource").asText();
      if (spec.path("contentLibraryItem").isTextual()) {
         String item = spec.get("contentLibraryItem").asText();
         for (JsonNode file : LibrarySessions.itemFiles(item)) {
            String name = file.path("name").asText();
            files.addObject().put("name", name).put("fileType", fileType(name))
                  .put("fileUrl", LibrarySessions.endpoint("download", item, name))
                  .put("size", file.path("size").asLong()).put("bytesTransferred", file.path("size").asLong());
         }
      } else if (!push && !source.isEmpty()) {
         String name = source.substring(source.lastIndexOf('/') + 1);
         files.addObject().put("name", name).put("fileType", fileType(name))
               .put("fileUrl", source).put("size", 0).put("bytesTransferred", 0);
      }
      info.putArray("errors");
      return info;
   }

   /** The type of an OVF package's file by its name's extension. */
   private static String fileType(String name) {
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
      switch (extension) {
         case "ovf":
         case "ova":
            return extension.toUpperCase(Locale.ROOT);
         case "mf":
            return "MANIFEST";
         case "cert":
            return "CERT";
         default:
            return "DISK";
      }
   }

   /** A new virtual machine of the manager server, named and placed as the spec says; its value as the answer. */
   private static JsonNode machine(JsonNode spec) {
      ObjectNode properties = JSON.objectNode();
      if (spec.path("name").isTextual()) {
         properties.set("name", spec.get("name"));
      }
      JsonNode placement = spec.path("placement");
      if (placement.path("folder").isTextual()) {
         properties.putObject("parent").put("type", "Folder").put("value", value(placement.get("folder").asText()));
      }
      if (placement.path("resourcePool").isTextual()) {
         properties.putObject("resourcePool").put("type", "ResourcePool")
               .put("value", value(placement.get("resourcePool").asText()));
      }
      return TextNode.valueOf(Inventory.get().newObject("VirtualMachine", properties, null).getValue());
   }

   /** The info of a new export session: ready, with the files of the export of its source. */
   private static ObjectNode exportSession(String id, JsonNode source, JsonNode spec) {
      String name = spec.path("name").asText("export");
      ObjectNode info = JSON.objectNode().put("state", "EXPORT_READY");
      ArrayNode files = info.putArray("files");
      file(files, id, name + ".ovf", "OVF", 0);
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine",
            value(source.path("vmId").asText()), null);
      if (source.path("vmId").isTextual() && Inventory.get().contains(vm)) {
         for (JsonNode device : Inventory.get().value(vm, "config").at("/hardware/device")) {
            if (VIRTUAL_DISK.equals(device.path("_type").asText())) {
               file(files, id, name + "-disk" + files.size() + ".vmdk", "DISK",
                     device.path("capacityInKB").asLong() * 1024);
            }
         }
      }
      info.putArray("errors");
      return info;
   }

   private static void file(ArrayNode files, String session, String name, String type, long size) {
      files.addObject().put("name", name).put("fileType", type)
            .put("fileUrl", "https://localhost/ovf/" + session + "/" + name).put("size", size)
            .put("bytesTransferred", 0);
   }

   /** The value of a managed object named by a vAPI id ({@code <value>:<server guid>}) or its URN. */
   private static String value(String id) {
      String[] parts = id.split(":");
      return id.startsWith("urn:") && parts.length > 3 ? parts[3] : parts[0];
   }

   private static ManagedObjectReference ref(String service, String value) {
      return new ManagedObjectReference(service, value, null);
   }

   private static ObjectNode spec(Object spec) {
      return ((ObjectNode) VapiStandIn.toJson(spec)).deepCopy();
   }
}
