// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.metadata.service;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.standin.StandInApiProvider;
import com.vmware.vapi.metadata.service.DataSourceManager;
import com.vmware.vapi.metadata.service.MetadataServiceException;

/**
 * The source files of a local metadata service, read when added, and the service's operations over
 * them. A file is a JSON object whose members are components by id, each the component's metadata in
 * the form that the metadata service's {@code get} answers (see
 * {@link com.vmware.vapi.metadata.impl.ApiMetadataFactory}): {@code list} gives the ids of the
 * components of all files, {@code get} the metadata of the input's {@code component_id} (unset when no
 * file has it).
 */
public abstract class FileDataSources implements DataSourceManager {
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final MessageFactory messages;
   private final Map<String, JsonNode> sources = new LinkedHashMap<>();

   protected FileDataSources(MessageFactory messages) {
      this.messages = messages;
   }

   /** @throws MetadataServiceException when the source's file is not a JSON object of components */
   @Override
   public synchronized void add(String id, DataSourceSpec spec) {
      try {
         JsonNode components = MAPPER.readTree(new File(spec.getLocation()));
         if (!components.isObject()) {
            throw new IOException("not a JSON object of components");
         }
         sources.put(id, components);
      } catch (IOException e) {
         throw new MetadataServiceException(messages.buildMessage("vapi.metadata.source.unreadable",
               spec.getLocation(), String.valueOf(e.getMessage())).getDefaultMessage());
      }
   }

   /** The output of an operation over the files, or null for one the service does not have. */
   public synchronized DataValue invoke(String operationId, DataValue input) {
      if ("list".equals(operationId)) {
         ListValue ids = new ListValue();
         sources.values().forEach(components -> components.fieldNames()
               .forEachRemaining(component -> ids.add(new StringValue(component))));
         return ids;
      }
      if (!"get".equals(operationId)) {
         return null;
      }
      String component = ((StructValue) input).getString("component_id");
      for (JsonNode components : sources.values()) {
         if (components.has(component)) {
            return StandInApiProvider.toDataValue(components.get(component));
         }
      }
      return new OptionalValue();
   }
}
