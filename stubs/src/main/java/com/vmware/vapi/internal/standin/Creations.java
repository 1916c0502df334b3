// Stands in for the maker's library: the objects that the vAPI services' create calls make.
package com.vmware.vapi.internal.standin;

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
 * exists changes (a library's list of items stays as it is):
 * <ul>
 * <li>{@code content.LocalLibrary.create} and {@code SubscribedLibrary.create}: a library
 * ({@code com.vmware.content.Library:standin-library-N}) whose {@code get} is the create spec with its id;</li>
 * <li>{@code content.library.Item.create}: an item ({@code com.vmware.content.library.Item:standin-item-N}) whose
 * {@code get} is the create spec with its id; {@code copy}: an item whose {@code get} is that of the source item
 * with the members the spec sets and its id, and whose files ({@code list} of
 * {@code com.vmware.content.library.item.File:<id>}) are the source's (a source the inventory lacks: NotFound);</li>
 * <li>{@code vcenter.vm_template.LibraryItems.create}: a template item of the spec's library, name and
 * description;</li>
 * <li>{@code LibraryItems.deploy} and {@code library_items.CheckOuts.checkOut}: a virtual machine of the manager
 * server ({@code VirtualMachine:standin-virtualmachine-N}) with the spec's name, and the folder ({@code parent}) and
 * resource pool of its placement;</li>
 * <li>{@code vcenter.ovf.ExportSession.create}: a session ({@code standin-exportsession-N}) whose {@code get} is
 * ready with the files of the export, each at {@code https://localhost/ovf/<session>/<file>}: the OVF descriptor
 * named after the spec (its size not known yet, 0) and a disk for each virtual disk of the source machine (of its
 * capacity);</li>
 * <li>{@code content.TrustedCertificates.create}: a certificate ({@code standin-certificate-N}) whose {@code get}
 * is the create spec.</li>
 * </ul>
 * The task that a call with an activation id starts carries the id as its result (see {@link VapiStandIn}).
 */
final class Creations {

   private static final String CONTENT = "com.vmware.content.";
   private static final String ITEM = CONTENT + "library.Item";
   private static final String FILES = CONTENT + "library.item.File";
   private static final String TEMPLATES = "com.vmware.vcenter.vm_template.";
   private static final String VIRTUAL_DISK = "vim.vm.device.VirtualDisk";
   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

   private Creations() {
   }

   /** The fresh id that a create operation answers, or null for another operation. */
   static JsonNode answer(String service, String operation, Object[] args) {
      switch (service + "." + operation) {
         case CONTENT + "LocalLibrary.create":
         case CONTENT + "SubscribedLibrary.create":
            return held(CONTENT + "Library", "standin-library-", id -> spec(args[1]));
         case ITEM + ".create":
            return held(ITEM, "standin-item-", id -> spec(args[1]));
         case ITEM + ".copy":
            return copy((String) args[1], spec(args[2]));
         case TEMPLATES + "LibraryItems.create":
            return held(ITEM, "standin-item-", id -> template(VapiStandIn.toJson(args[0])));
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
      return TextNode.valueOf(id);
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
      JsonNode copy = held(ITEM, "standin-item-", id -> ((ObjectNode) item.deepCopy()).setAll(spec));
      JsonNode files = VapiStandIn.answer(new ManagedObjectReference(FILES, source, null), "list");
      if (files != null) {
         ObjectNode answers = JSON.objectNode();
         answers.set("list", files);
         Inventory.get().hold(new ManagedObjectReference(FILES, copy.asText(), null), JSON.objectNode(), answers);
      }
      return copy;
   }

   /** The item of a template made from a machine: of the spec's library, name and description. */
   private static ObjectNode template(JsonNode spec) {
      ObjectNode item = JSON.objectNode().put("type", "vm-template");
      String[][] members = { { "libraryId", "library" }, { "name", "name" }, { "description", "description" } };
      for (String[] member : members) {
         if (spec.has(member[1])) {
            item.set(member[0], spec.get(member[1]));
         }
      }
      return item;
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

   private static ObjectNode spec(Object spec) {
      return ((ObjectNode) VapiStandIn.toJson(spec)).deepCopy();
   }
}
