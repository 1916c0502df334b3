// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.standin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;

/**
 * The files of the content library's update and download sessions that the stand-in opens: the session whose
 * id {@code create} answers (as the inventory names it) is one of the item of its create spec, as its {@code get}
 * says (the inventory's answer with that id and item): {@code ACTIVE} with client progress 0 when opened, the
 * progress {@code keepAlive} reports, {@code DONE} once complete, {@code ERROR} once failed, {@code CANCELED} once
 * canceled, the members {@code update} sets; deleted, it and its files are NotFound, as is an update session that
 * neither the stand-in opened nor the inventory holds ({@code UpdateSession:<id>}). A download
 * session's files ({@code list}, {@code get}, {@code prepare}) are those of its item (the answer {@code list}
 * of {@code com.vmware.content.library.item.File:<item>}), prepared, each at the download endpoint
 * {@code https://<transfer address>/cls/download/<item>/<name>}; an update session's files are those its item had
 * when it was opened (ready), and those that {@code add} adds (waiting for their transfer, one the client
 * pushes at the upload endpoint {@code https://<transfer address>/cls/data/<item>/<name>}, ready with its size once
 * the transfer stand-in there answers it), less those that {@code remove} removes; {@code validate} names those
 * not ready as missing. The transfer address is the manager server's (system property
 * {@code manager.standin.address}, else {@code localhost}), where the HTTPS stand-in keeps the files of the items.
 * Complete, an update session's files are those of its item, when the stand-in made the item
 * ({@link Creations}), in its next content version, of their size. A file the session lacks is NotFound. Other
 * sessions are answered by the inventory.
 */
final class LibrarySessions {

   private static final String ITEM_PACKAGE = "com.vmware.content.library.item.";
   private static final String ITEM = "com.vmware.content.library.Item";
   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

   /** The item of each session the stand-in opened, by session id. */
   private static final Map<String, String> ITEMS = new ConcurrentHashMap<>();
   /** The files of each update session the stand-in opened, by session id. */
   private static final Map<String, ArrayNode> UPDATES = new ConcurrentHashMap<>();
   /** The info ({@code get}) of each session the stand-in opened and has not deleted, by session id. */
   private static final Map<String, ObjectNode> INFOS = new ConcurrentHashMap<>();
   /** The client of the requests to the transfer stand-in. */
   private static final HttpClient TRANSFERS = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

   private LibrarySessions() {
   }

   /** The answer of an operation of a session the stand-in opened, else the inventory's answer. */
   static JsonNode answer(String service, String operation, Object[] args, JsonNode answer) {
      String session = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
      if (operation.equals("create") && answer != null && answer.isTextual()
            && (service.equals(ITEM_PACKAGE + "DownloadSession") || service.equals(ITEM_PACKAGE + "UpdateSession"))) {
         String item = VapiStandIn.toJson(args[1]).path("libraryItemId").asText();
         ITEMS.put(answer.asText(), item);
         JsonNode opened = VapiStandIn.answer(VapiStandIn.object(service, new Object[] { answer.asText() }), "get");
         INFOS.put(answer.asText(), (opened instanceof ObjectNode ? ((ObjectNode) opened).deepCopy() : JSON.objectNode())
               .put("id", answer.asText()).put("libraryItemId", item).put("state", "ACTIVE").put("clientProgress", 0));
         if (service.equals(ITEM_PACKAGE + "UpdateSession")) {
            ArrayNode files = JSON.arrayNode();
            itemFiles(item).forEach(file -> files.addObject().put("name", file.path("name").asText())
                  .put("status", "READY"));
            UPDATES.put(answer.asText(), files);
         }
         return answer;
      }
      if (session != null && ITEMS.containsKey(session)
            && (service.equals(ITEM_PACKAGE + "DownloadSession") || service.equals(ITEM_PACKAGE + "UpdateSession"))) {
         return session(session, operation, args, answer);
      }
      boolean download = service.equals(ITEM_PACKAGE + "downloadsession.File");
      boolean update = service.equals(ITEM_PACKAGE + "UpdateSession")
            || service.equals(ITEM_PACKAGE + "updatesession.File");
      if (session != null && !ITEMS.containsKey(session) && update && !operation.equals("create")
            && VapiStandIn.object(ITEM_PACKAGE + "UpdateSession", args).getValue().equals(VapiStandIn.SERVICE)) {
         return notFound("No session " + session + ".");
      }
      if (session == null || !ITEMS.containsKey(session)
            || !download && !service.equals(ITEM_PACKAGE + "updatesession.File")) {
         return answer;
      }
      if (!INFOS.containsKey(session)) {
         return notFound("No session " + session + ".");
      }
      ArrayNode files = download ? downloads(session) : UPDATES.get(session);
      if (files == null) {
         return answer;
      }
      files.forEach(file -> transferred((ObjectNode) file));
      switch (operation) {
         case "list":
            return files;
         case "validate":
            ObjectNode validation = JSON.objectNode();
            ArrayNode missing = validation.putArray("missingFiles");
            files.forEach(file -> {
               if (!"READY".equals(file.path("status").asText())) {
                  missing.add(file.path("name"));
               }
            });
            validation.putArray("invalidFiles");
            return validation.put("hasErrors", missing.size() > 0);
         case "get":
         case "prepare":
            return file(files, (String) args[1]);
         case "add":
            JsonNode spec = VapiStandIn.toJson(args[1]);
            String name = spec.path("name").asText();
            remove(files, name);
            ObjectNode added = files.addObject().put("name", name).put("status", "WAITING_FOR_TRANSFER");
            if ("PUSH".equals(spec.path("sourceType").asText())) {
               added.putObject("uploadEndpoint").put("uri", endpoint("data", ITEMS.get(session), name));
            }
            return null;
         case "remove":
            return remove(files, (String) args[1]) ? null : notFound("The session has no file " + args[1] + ".");
         default:
            return answer;
      }
   }

   /** The answer of an operation of a session the stand-in opened: its info as the operation leaves it. */
   private static JsonNode session(String session, String operation, Object[] args, JsonNode answer) {
      ObjectNode info = INFOS.get(session);
      if (info == null) {
         return notFound("No session " + session + ".");
      }
      switch (operation) {
         case "get":
            return info;
         case "keepAlive":
            info.put("clientProgress", (Long) args[1]);
            return null;
         case "update":
            info.setAll((ObjectNode) VapiStandIn.toJson(args[1]));
            return null;
         case "complete":
            info.put("state", "DONE");
            complete(ITEMS.get(session), UPDATES.get(session));
            return null;
         case "fail":
            info.put("state", "ERROR");
            return null;
         case "cancel":
            info.put("state", "CANCELED");
            return null;
         case "delete":
            INFOS.remove(session);
            return null;
         default:
            return answer;
      }
   }

   /** The files of a complete update session as those of its item, when the stand-in made it, in its next version. */
   private static void complete(String item, ArrayNode files) {
      if (files == null || !Creations.made(ITEM, item)) {
         return;
      }
      ArrayNode itemFiles = JSON.arrayNode();
      long size = 0;
      for (JsonNode file : files) {
         itemFiles.addObject().put("name", file.path("name").asText()).put("size", file.path("size").asLong());
         size += file.path("size").asLong();
      }
      Inventory.get().answers(new ManagedObjectReference(ITEM_PACKAGE + "File", item, null)).set("list", itemFiles);
      ObjectNode info = (ObjectNode) VapiStandIn.answer(new ManagedObjectReference(ITEM, item, null), "get");
      info.put("size", size).put("contentVersion", String.valueOf(info.path("contentVersion").asLong() + 1));
   }

   /** A file pushed to its upload endpoint: ready, of its size, once the transfer stand-in there answers it. */
   private static void transferred(ObjectNode file) {
      String uri = file.path("uploadEndpoint").path("uri").asText(null);
      byte[] held = uri == null || "READY".equals(file.path("status").asText()) ? null : transfer("GET", uri, null);
      if (held != null) {
         file.put("status", "READY").put("size", held.length).put("bytesTransferred", held.length);
      }
   }

   /** A request to the transfer stand-in: the body of its answer, null when it answers otherwise or not at all. */
   static byte[] transfer(String method, String uri, byte[] body) {
      try {
         HttpResponse<byte[]> answer = TRANSFERS.send(
               HttpRequest.newBuilder(URI.create(uri)).method(method, body == null
                     ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)).build(),
               HttpResponse.BodyHandlers.ofByteArray());
         return answer.statusCode() / 100 == 2 ? answer.body() : null;
      } catch (IOException e) {
         return null;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return null;
      }
   }

   /** The address at which the transfer stand-in keeps a file of an item ({@code data}: upload, or download). */
   static String endpoint(String kind, String item, String name) {
      try {
         return new URI("https", System.getProperty("manager.standin.address", "localhost"),
               "/cls/" + kind + "/" + item + "/" + name, null, null).toASCIIString();
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("No address for the file " + name, e);
      }
   }

   /** The files of a download session: its item's, each prepared at its download endpoint. */
   private static ArrayNode downloads(String session) {
      ArrayNode files = JSON.arrayNode();
      for (JsonNode file : itemFiles(ITEMS.get(session))) {
         ObjectNode download = ((ObjectNode) file.deepCopy()).put("bytesTransferred", 0).put("status", "PREPARED");
         download.putObject("downloadEndpoint").put("uri",
               endpoint("download", ITEMS.get(session), file.path("name").asText()));
         files.add(download);
      }
      return files;
   }

   /** The files of an item: the inventory's answer {@code list} of its file service (none: no file). */
   static JsonNode itemFiles(String item) {
      JsonNode files = VapiStandIn.answer(new ManagedObjectReference(ITEM_PACKAGE + "File", item, null), "list");
      return files == null ? JSON.arrayNode() : files;
   }

   private static JsonNode file(ArrayNode files, String name) {
      for (JsonNode file : files) {
         if (file.path("name").asText().equals(name)) {
            return file;
         }
      }
      return notFound("The session has no file " + name + ".");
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

   private static JsonNode notFound(String message) {
      ObjectNode error = JSON.objectNode().put("_type", "com.vmware.vapi.std.errors.NotFound");
      error.putArray("messages").addObject().put("id", "com.vmware.content.library.item.not_found")
            .put("defaultMessage", message);
      return error;
   }
}
