/*
 * Checks DatastorePathUtil's rules for "[datastore] path" strings: building a copy or move
 * destination, swapping a path's last element, refusing strings without a bracketed datastore, and
 * escaping only the datastore name.
 */
package com.vmware.vsphere.client.storage.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The datastore path rules the file browser's copy, move and rename rest on.
 */
class DatastorePathUtilTest {

   @Test
   void composesTheDestinationWithOrWithoutTheSourceFolders() {
      // true keeps the source's folders a/b below the destination x; false keeps only the file
      // name.
      assertEquals("[dst] x/a/b/c.vmdk", DatastorePathUtil.getDestinationPath("[src] a/b/c.vmdk", "[dst] x", true));
      assertEquals("[dst] x/c.vmdk", DatastorePathUtil.getDestinationPath("[src] a/b/c.vmdk", "[dst] x", false));
      // a bare datastore gets the space of a datastore path
      assertEquals("[dst] /c.vmdk", DatastorePathUtil.getDestinationPath("[src] a/c.vmdk", "[dst]", false));
   }

   @Test
   void replacesOnlyTheLastElementOfAPath() {
      assertEquals("[ds1] vm/new.vmx", DatastorePathUtil.replacePathTrail("[ds1] vm/old.vmx", "new.vmx"));
      assertEquals("[ds1] new", DatastorePathUtil.replacePathTrail("[ds1] old", "new"));
   }

   @Test
   void refusesPathsWithoutADatastore() {
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> DatastorePathUtil.getDestinationPath("[src] a.iso", "dst/x", false));
      assertEquals("Unable to match dst/x to datastore path format.", e.getMessage());
      // replacePathTrail refuses a path without a datastore as well.
      assertThrows(IllegalArgumentException.class, () -> DatastorePathUtil.replacePathTrail("a.vmx", "b.vmx"));
   }

   @Test
   void escapesOnlyTheDatastoreNameOfAPath() {
      // Inside the brackets "/" becomes %2f and "%" becomes %25, while the path part is left
      // alone; unescaping restores the original, and a string without brackets passes through
      // unchanged.
      String escaped = DatastorePathUtil.escapeDatastoreNameInPath("[a/b%] a/b%.iso");

      assertEquals("[a%2fb%25] a/b%.iso", escaped);
      assertEquals("[a/b%] a/b%.iso", DatastorePathUtil.unescapeDatastoreNameInPath(escaped));
      assertEquals("no datastore", DatastorePathUtil.escapeDatastoreNameInPath("no datastore"));
   }
}
