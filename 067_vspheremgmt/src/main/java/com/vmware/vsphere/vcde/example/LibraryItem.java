package com.vmware.vsphere.vcde.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The table the example's data provider queries: items of a content library. Mapped by its
 * annotations; its column names are the field names.
 */
@Entity
public class LibraryItem {

   @Id
   private Long id;
   private String name;
   private Long size;
   private String type;

   public LibraryItem() {
   }

   public LibraryItem(long id, String name, long size, String type) {
      this.id = id;
      this.name = name;
      this.size = size;
      this.type = type;
   }
}
