/*
 * Serializes objects with a plain ObjectOutputStream and reads them back through
 * ClassValidatorObjectInputStream. A port group config spec must come back with its name and port
 * count, while a list must be rejected with InvalidClassException.
 */
package com.vmware.vsphere.client.networking.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The allow-list of the stream that reads uploaded port group backups: binding objects and their
 * values come back, any other class is refused before it is loaded.
 */
class ClassValidatorObjectInputStreamTest {

   @Test
   void readsBindingObjectsAndRefusesOtherClasses() throws Exception {
      DistributedVirtualPortgroup.ConfigSpec spec = new DistributedVirtualPortgroup.ConfigSpec();
      spec.name = "DPortGroup-NET";
      spec.numPorts = 8;
      ArrayList<Serializable> list = new ArrayList<Serializable>();
      // The list holds that same accepted spec, so the refusal shows that the outer ArrayList
      // class is checked in its own right.
      list.add(spec);

      Object read = new ClassValidatorObjectInputStream(new ByteArrayInputStream(serialize(spec))).readObject();
      InvalidClassException refused = assertThrows(InvalidClassException.class,
            () -> new ClassValidatorObjectInputStream(new ByteArrayInputStream(serialize(list))).readObject());

      assertEquals("DPortGroup-NET", ((DistributedVirtualPortgroup.ConfigSpec) read).name);
      assertEquals(Integer.valueOf(8), ((DistributedVirtualPortgroup.ConfigSpec) read).numPorts);
      // The exception's classname holds the class that was refused, which proves the list failed
      // and not its element.
      assertEquals(ArrayList.class.getName(), refused.classname);
   }

   private static byte[] serialize(Object object) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing the stream through try-with-resources flushes its buffered bytes before
      // toByteArray copies them.
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(object);
      }
      return bytes.toByteArray();
   }
}
