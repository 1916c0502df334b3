// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The files of the content library's update and download sessions that the stand-in opens: the session whose
 * id {@code create} answers (as the inventory names it) is one of the item of its create spec, as its {@code get}
 * says (the inventory's answer with that id and item). A download
 * session's files ({@code list}, {@code get}, {@code prepare}) are those of its item (the answer {@code list}
 * of {@code com.vmware.content.library.item.File:<item>}), prepared, each at the download endpoint
 * {@code https://localhost/cls/download/<session>/<name>}; an update session's files are those its item had
 * when it was opened (ready), and those that {@code add} adds (waiting for their transfer, one the client
 * pushes at the upload endpoint {@code https://localhost/cls/data/<session>/<name>}), less those that
 * {@code remove} removes. A file the session lacks is NotFound. Other sessions are answered by the inventory.
 */
final class LibrarySessions {

   private static final String ITEM = "com.vmware.content.library.item.";
   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

   /** The item of each session the stand-in opened, by session id. */
   private static final Map<String, String> ITEMS = new ConcurrentHashMap<>();
   /** The files of each update session the stand-in opened, by session id. */
   private static final Map<String, ArrayNode> UPDATES = new ConcurrentHashMap<>();

   private LibrarySessions() {
   }

   /** The answer of an operation of a session the stand-in opened, else the inventory's answer. */
   static JsonNode answer(String service, String operation, Object[] args, JsonNode answer) {
      String session = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
      if (operation.equals("create") && answer != null && answer.isTextual()
            && (service.equals(ITEM + "DownloadSession") || service.equals(ITEM + "UpdateSession"))) {
         String item = VapiStandIn.toJson(args[1]).path("libraryItemId").asText();
         ITEMS.put(answer.asText(), item);
         if (service.equals(ITEM + "UpdateSession")) {
            ArrayNode files = JSON.arrayNode();
            itemFiles(item).forEach(file -> files.addObject().put("name", file.path("name").asText())
                  .put("status", "READY"));
            UPDATES.put(answer.asText(), files);
         }
         return answer;
      }
      if (operation.equals("get") && session != null && ITEMS.containsKey(session)
            && (service.equals(ITEM + "DownloadSession") || service.equals(ITEM + "UpdateSession"))) {
         ObjectNode info = answer instanceof ObjectNode ? ((ObjectNode) answer).deepCopy() : JSON.objectNode();
         return info.put("id", session).put("libraryItemId", ITEMS.get(session));
      }
      boolean download = service.equals(ITEM + "downloadsession.File");
      if (session == null || !ITEMS.containsKey(session) || !download && !service.equals(ITEM + "updatesession.File")) {
         return answer;
      }
      ArrayNode files = download ? downloads(session) : UPDATES.get(session);
      if (files == null) {
         return answer;
      }
      switch (operation) {
         case "list":
            return files;
         case "get":
         case "prepare":
            return file(files, (String) args[1]);
         case "add":
            JsonNode spec = VapiStandIn.toJson(args[1]);
            String name = spec.path("name").asText();
            remove(files, name);
            ObjectNode added = files.addObject().put("name", name).put("status", "WAITING_FOR_TRANSFER");
            if ("PUSH".equals(spec.path("sourceType").asText())) {
               added.putObject("uploadEndpoint").put("uri", "https://localhost/cls/data/" + session + "/" + name);
            }
            return null;
         case "remove":
            return remove(files, (String) args[1]) ? null : notFound((String) args[1]);
         default:
            return answer;
      }
   }

   /** The files of a download session: its item's, each prepared at its download endpoint. */
   private static ArrayNode downloads(String session) {
      ArrayNode files = JSON.arrayNode();
      for (JsonNode file : itemFiles(ITEMS.get(session))) {
         ObjectNode download = ((ObjectNode) file.deepCopy()).put("bytesTransferred", 0).put("status", "PREPARED");
         download.putObject("downloadEndpoint").put("uri",
               "https://localhost/cls/download/" + session + "/" + file.path("name").asText());
         files.add(download);
      }
      return files;
   }

   /** The files of an item: the inventory's answer {@code list} of its file service (none: no file). */
   private static JsonNode itemFiles(String item) {
      JsonNode files = VapiStandIn.answer(new ManagedObjectReference(ITEM + "File", item, null), "list");
      return files == null ? JSON.arrayNode() : files;
   }

   private static JsonNode file(ArrayNode files, String name) {
      for (JsonNode file : files) {
         if (file.path("name").asText().equals(name)) {
            return file;
         }
      }
      return notFound(name);
   }

   private static boolean remove(ArrayNode files, String name) {
      for (int i = 0; i < files.size(); i++) {
         if (files.get(i).path("name").asText().equals(name)) {
            files.remove(i);
            return true;
         }
      }
      return false;
   }

   private static JsonNode notFound(String name) {
      ObjectNode error = JSON.objectNode().put("_type", "com.vmware.vapi.std.errors.NotFound");
      error.putArray("messages").addObject().put("id", "com.vmware.content.library.item.file.not_found")
            .put("defaultMessage", "The session has no file " + name + ".");
      return error;
   }
}
