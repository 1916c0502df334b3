package com.vmware.vise.vim.commons.messaging;

/**
 * What the navigation tree of the browser must reload for an object.
 */
public class NavTreeUpdate {
   /** The object's properties. */
   public static final int PROPERTIES = 0;
   /** The object's children. */
   public static final int CHILDREN = 1;
   /** The object's parent. */
   public static final int PARENT = 2;
   /** The object was deleted. */
   public static final int DELETED = 3;

   /** One of the kinds above. */
   public final int type;
   /** Whether the object's name changed. */
   public final boolean nameChanged;
   /** The properties of the children to reload. */
   public String[] childrenProperties;

   public NavTreeUpdate(int type) {
      this(type, false);
   }

   public NavTreeUpdate(int type, boolean nameChanged) {
      this.type = type;
      this.nameChanged = nameChanged;
   }
}
