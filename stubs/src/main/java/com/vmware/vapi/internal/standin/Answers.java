// Stands in for the maker's library: the answers of vAPI operations worked out from their arguments.
package com.vmware.vapi.internal.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;

/**
 * The answers that the stand-in works out from an operation's arguments and what it holds, in place of the
 * inventory's answer (see {@link VapiStandIn}):
 * <ul>
 * <li>{@code cis.Tasks.list}: the tasks of the inventory's answer whose {@code service} is one of the filter's
 * services (no services: all);</li>
 * <li>{@code vcenter.ovf.ImportSession.preview}: the files that the References of the descriptor (gzip, base64)
 * name (one that is no such text: InvalidArgument); {@code tryInstantiate} of a session the stand-in made: the
 * inventory's answer of the service ({@code ImportSession:*}) with the name of its descriptor (without the
 * extension) as the name of the machine;</li>
 * <li>{@code vcenter.vm_template.library_items.CheckOuts.checkIn} and {@code Versions.rollback}: the next
 * version of the template item (its content version, else 1, and one more), which the item (of the inventory or one
 * the stand-in made) takes as its content version and adds to its versions; a version to roll back to that the item's
 * versions lack or that is its content version: NotFound. The versions of an item are the answer {@code list} of
 * {@code Versions:<item>} (each {@code {"version": "<n>"}}; none: those up to its content version);
 * {@code Versions.get} answers one of them, {@code Versions.delete} removes it (one the item lacks: NotFound); an
 * item the inventory lacks: NotFound.</li>
 * </ul>
 */
final class Answers {

   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
   private static final String IMPORT = "com.vmware.vcenter.ovf.ImportSession";
   private static final String ITEM = "com.vmware.content.library.Item";
   private static final String TEMPLATE_ITEMS = "com.vmware.vcenter.vm_template.library_items.";
   private static final String VERSIONS = TEMPLATE_ITEMS + "Versions";
   private static final Pattern REFERENCE = Pattern.compile("<(?:\\w+:)?File\\b[^>]*?\\b(?:\\w+:)?href=\"([^\"]*)\"");

   private Answers() {
   }

   /** The answer of an operation worked out from its arguments, else the inventory's answer. */
   static JsonNode answer(String service, String operation, Object[] args, JsonNode answer) {
      switch (service + "." + operation) {
         case "com.vmware.cis.Tasks.list":
            return tasks(VapiStandIn.toJson(args[0]).path("services"), answer);
         case IMPORT + ".preview":
            return preview((String) args[0]);
         case IMPORT + ".tryInstantiate":
            return Creations.made(IMPORT, (String) args[0]) ? named((String) args[0]) : answer;
         case TEMPLATE_ITEMS + "CheckOuts.checkIn":
            return version((String) args[0], null, operation);
         case VERSIONS + ".rollback":
         case VERSIONS + ".get":
         case VERSIONS + ".delete":
            return version((String) args[0], (String) args[1], operation);
         default:
            return answer;
      }
   }

   private static JsonNode tasks(JsonNode services, JsonNode answer) {
      if (answer == null || services.size() == 0) {
         return answer;
      }
      ObjectNode selected = JSON.objectNode();
      answer.fields().forEachRemaining(task -> {
         for (JsonNode service : services) {
            if (service.asText().equals(task.getValue().path("service").asText())) {
               selected.set(task.getKey(), task.getValue());
            }
         }
      });
      return selected;
   }

   private static JsonNode preview(String descriptor) {
      ObjectNode preview = JSON.objectNode();
      try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(descriptor)))) {
         Matcher reference = REFERENCE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
         ArrayNode files = preview.putArray("files");
         while (reference.find()) {
            files.addObject().put("name", reference.group(1));
         }
         return preview;
      } catch (IOException | IllegalArgumentException e) {
         return error("com.vmware.vapi.std.errors.InvalidArgument", "com.vmware.vcenter.ovf.descriptor.invalid",
               "The OVF descriptor is not gzip and base64 text: " + e.getMessage());
      }
   }

   /** The service's answer of tryInstantiate, with the session's descriptor's name as the machine's name. */
   private static JsonNode named(String session) {
      JsonNode template = VapiStandIn.answer(new ManagedObjectReference(IMPORT, VapiStandIn.SERVICE, null),
            "tryInstantiate");
      if (template == null) {
         return null;
      }
      String name = "";
      for (JsonNode file : VapiStandIn.answer(new ManagedObjectReference(IMPORT, session, null), "get").path("files")) {
         if (file.path("fileType").asText().matches("OVF|OVA")) {
            name = file.path("name").asText().replaceFirst("\\.[^.]*$", "");
         }
      }
      ObjectNode result = template.deepCopy();
      for (JsonNode parameter : result.path("parameters")) {
         if (parameter.path("_type").asText().endsWith(".NameAndProductParams")) {
            ((ObjectNode) parameter).put("name", name);
         }
      }
      return result;
   }

   /**
    * The next version of a template item, rolled back to one of its versions when named; or the named version
    * ({@code get}), removed ({@code delete}). A version the item lacks: NotFound.
    */
   private static JsonNode version(String item, String version, String operation) {
      JsonNode info = VapiStandIn.answer(new ManagedObjectReference(ITEM, item, null), "get");
      if (!(info instanceof ObjectNode)) {
         return error("com.vmware.vapi.std.errors.NotFound", "com.vmware.content.library.item.not_found",
               "No library item " + item + ".");
      }
      long current = info.path("contentVersion").asLong(1);
      ObjectNode answers = Inventory.get().answers(new ManagedObjectReference(VERSIONS, item, null));
      if (!answers.path("list").isArray()) {
         ArrayNode versions = answers.putArray("list");
         for (long v = 1; v <= current; v++) {
            versions.addObject().put("version", String.valueOf(v));
         }
      }
      ArrayNode versions = (ArrayNode) answers.get("list");
      int index = -1;
      for (int i = 0; version != null && i < versions.size(); i++) {
         index = versions.get(i).path("version").asText().equals(version) ? i : index;
      }
      boolean rollback = operation.equals("rollback");
      if (version != null && (index < 0 || rollback && version.equals(String.valueOf(current)))) {
         return error("com.vmware.vapi.std.errors.NotFound", "com.vmware.vcenter.vm_template.version.not_found",
               "The template item " + item + " has no " + (rollback ? "earlier " : "") + "version " + version + ".");
      }
      if (operation.equals("get")) {
         return versions.get(index);
      }
      if (operation.equals("delete")) {
         versions.remove(index);
         return null;
      }
      String next = String.valueOf(current + 1);
      ((ObjectNode) info).put("contentVersion", next);
      versions.addObject().put("version", next);
      return TextNode.valueOf(next);
   }

   private static JsonNode error(String type, String id, String message) {
      ObjectNode error = JSON.objectNode().put("_type", type);
      error.putArray("messages").addObject().put("id", id).put("defaultMessage", message);
      return error;
   }
}
