package com.vmware.vise.util.serialization;

import java.io.IOException;

/**
 * Reads Java objects from JSON.
 */
public interface JsonObjectMapper {
   /**
    * @return the object of the type that the JSON text describes
    */
   <T> T readValue(String content, Class<T> valueType) throws IOException;
}
