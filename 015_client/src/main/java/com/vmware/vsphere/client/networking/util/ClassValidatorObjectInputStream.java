package com.vmware.vsphere.client.networking.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An ObjectInputStream for data that comes from the user (uploaded backups): it reads only the
 * classes of an allow-list, the manager API binding classes (com.vmware.vim.binding.*), String,
 * the boxed primitives and arrays of these. Any other class named in the stream fails with
 * InvalidClassException before it is loaded, so no other class's deserialization code runs.
 */
public class ClassValidatorObjectInputStream extends ObjectInputStream {

   private static final String ALLOWED_PACKAGE = "com.vmware.vim.binding.";

   private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
         String.class.getName(), Boolean.class.getName(), Byte.class.getName(),
         Character.class.getName(), Short.class.getName(), Integer.class.getName(),
         Long.class.getName(), Float.class.getName(), Double.class.getName(),
         Number.class.getName(), Enum.class.getName()));

   public ClassValidatorObjectInputStream(InputStream in) throws IOException {
      super(in);
   }

   @Override
   protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
         ClassNotFoundException {
      if (!isAllowed(desc.getName())) {
         throw new InvalidClassException(desc.getName(), "Class not allowed in the stream");
      }
      return super.resolveClass(desc);
   }

   @Override
   protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
         ClassNotFoundException {
      throw new InvalidClassException(Arrays.toString(interfaces),
            "Proxy classes are not allowed in the stream");
   }

   /**
    * Whether a class name as the stream gives it ("[B", "[Lx.Y;", "x.Y") is on the allow-list.
    */
   static boolean isAllowed(String className) {
      String name = className;
      if (name.startsWith("[")) {
         while (name.startsWith("[")) {
            name = name.substring(1);
         }
         if (name.length() == 1) {
            // an array of a primitive type
            return "ZBCSIJFD".indexOf(name.charAt(0)) >= 0;
         }
         if (!name.startsWith("L") || !name.endsWith(";")) {
            return false;
         }
         name = name.substring(1, name.length() - 1);
      }
      return ALLOWED_CLASSES.contains(name) || name.startsWith(ALLOWED_PACKAGE);
   }
}
