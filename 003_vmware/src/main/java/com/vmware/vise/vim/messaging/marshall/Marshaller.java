package com.vmware.vise.vim.messaging.marshall;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Turns the payloads of the message bus into JSON for the browser.
 */
public class Marshaller {
   private final ObjectMapper _mapper = new ObjectMapper();

   /**
    * @return the object as JSON (its public fields and getters)
    */
   public String marshall(Object payload) throws IOException {
      return _mapper.writeValueAsString(payload);
   }
}
