package com.vmware.vsphere.client.h5.perspective.services;

import java.io.IOException;

/**
 * The interface for objects capable of manipulating JSON objects.
 */
public interface JsonObjectMapper extends com.vmware.vise.util.serialization.JsonObjectMapper {

   /**
    * Transforms the input JSON string into a Java entity.
    * 
    * @param content
    *           the input JSON string.
    * @param valueType
    *           the type to which the JSON string should be transformed.
    * @return the Java entity.
    * @throws IOException
    *            when an error condition occurs with the JSON to Java entity transformation.
    */
   <T> T readValue(String content, Class<T> valueType) throws IOException;

   /**
    * Transforms the input Java entity into a JSON string.
    * 
    * @param value
    *           the Java entity.
    * @return the JSON string.
    * @throws Exception
    *            when an error condition occurs with the Java entity to JSON transformation.
    */
   String writeValueAsString(Object value) throws Exception;

   /**
    * Transforms an array of JSON strings into an array of Java entities. Every entity in the array is of
    * the same type.
    * 
    * @param objectsAsJson
    *           the array of input JSON strings.
    * @param type
    *           the type to which the JSON string should be transformed.
    * @return the array of Java entities.
    */
   <E> E[] fromJsonString(String[] objectsAsJson, Class<E> type);

}
