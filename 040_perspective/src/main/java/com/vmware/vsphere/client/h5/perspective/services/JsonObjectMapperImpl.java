/*
 * Serializes and deserializes JSON through a single Jackson ObjectMapper shared by all three
 * methods; the array method parses each string on its own, so one bad entry does not stop the
 * rest.
 */
package com.vmware.vsphere.client.h5.perspective.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonObjectMapperImpl implements JsonObjectMapper {

   private static final Log logger = LogFactory.getLog(JsonObjectMapperImpl.class);

   private final ObjectMapper objectMapper = new ObjectMapper();

   @Override
   public <T> T readValue(String content, Class<T> valueType) throws IOException {
      return objectMapper.readValue(content, valueType);
   }

   @Override
   public String writeValueAsString(Object value) throws Exception {
      try {
         return objectMapper.writeValueAsString(value);
      } catch (JsonProcessingException e) {
         // Jackson's checked processing exception is wrapped in a plain Exception to fit the
         // interface, keeping it as the cause.
         throw new Exception(e);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public <E> E[] fromJsonString(String[] objectsAsJson, Class<E> type) {
      // Reflection builds an array of the runtime element type, sized to the input so indexes line
      // up.
      E[] entities = (E[]) Array.newInstance(type, objectsAsJson.length);

      for (int i = 0; i < objectsAsJson.length; i++) {
         try {
            entities[i] = objectMapper.readValue(objectsAsJson[i], type);
         } catch (IOException e) {
            // A failed entry is logged and left null, e.g. inputs [a, bad, c] give [A, null, C].
            logger.warn(String.format("The following perspective JSON string could not be "
                  + "deserialized: '%s'.", objectsAsJson[i]), e);
         }
      }

      return entities;
   }

}
