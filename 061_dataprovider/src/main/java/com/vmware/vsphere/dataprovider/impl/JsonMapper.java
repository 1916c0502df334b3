package com.vmware.vsphere.dataprovider.impl;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;

/**
 * JSON parser class which is an extension to the existing Jackson JSON parser. This class can do
 * more than parsing json to VMODL bindings, such as handling ApiEnumeration which normally cannot
 * be serialized.
 */
public class JsonMapper {

   /**
    * JsonSerializer that serializes the ApiEnumeration object into String.
    */
   private static class ApiEnumerationSerializer extends JsonSerializer<ApiEnumeration> {

      /*
       * (non-Javadoc)
       *
       * @see com.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object,
       * com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
       */
      @Override
      public void serialize(
         ApiEnumeration value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonGenerationException {
         // Enumerations are written as the JSON string of their name().
         jgen.writeString(value.name());
      }
   }

   /**
    * Logger instance.
    */
   private static final Logger logger = LoggerHelper.getLogger(JsonMapper.class);

   /*
    * Jackson object mapper for json to object conversions.
    */
   private ObjectMapper mapper;

   /**
    * Default initiator for JSON parser.
    */
   public JsonMapper() {
      // Each JsonMapper owns its ObjectMapper, and the module is registered here before the mapper
      // is first used.
      mapper = new ObjectMapper();

      // Create the Jackson custom module
      SimpleModule module = new SimpleModule("customModule", new Version(1, 0, 0, "", "", ""));

      // Add the custom serializer for enums
      module.addSerializer(ApiEnumeration.class, new ApiEnumerationSerializer());

      // Register the module
      mapper.registerModule(module);
   }

   /**
    * Deserialize JSON content from given JSON content String.
    *
    * @param <T>
    * @param structureClass
    *           bindings class
    * @param json
    *           json string to deserialize as the structureclass instance.
    * @return deserialized structure instance, or null if deserialization failed.
    */
   public <T> T fromJson(Class<T> structureClass, String json) {

      try {
         // Jackson parse and mapping errors are IOException subtypes, so they all reach the catch
         // below.
         return mapper.readValue(json, structureClass);
      } catch (IOException e) {
         logger.error(
            "Unable to de-serialize json {} to an {} class",
            new Object[] {
               json,
               structureClass,
               e
            }
         );
         // Failure is reported as null rather than thrown, so callers must check the return value
         // before using it.
         return null;
      }
   }

}
