package com.vmware.vsphere.dataprovider.impl;

/**
 * Contains all the constants that are needed to set/get from annotation properties map
 */
public final class Constants {

   /**
    * The key of the hibernateName attribute.
    */
   public static final String HIBERNATE_NAME = "hibernateName";

   /**
    * The key of the vmodlType attribute.
    */
   public static final String VMODL_TYPE = "vmodlType";

   /**
    * The key of the hibernateType attribute.
    */
   public static final String HIBERNATE_TYPE = "hibernateType";

   /**
    * The constant for JSON type.
    */
   public static final String JSON = "JSON";

   /**
    * The key of the toClientConverter attribute.
    */
   public static final String TO_CLIENT_CONVERTER = "toClientConverter";

   /**
    * The key of the fromClientConverter attribute.
    */
   public static final String FROM_CLIENT_CONVERTER = "fromClientConverter";

   /**
    * The key of the arguments attribute
    */
   public static final String ARGUMENTS = "arguments";

   /**
    * The key of the numberOfChildProperties attribute
    */
   public static final String NUM_CHILD_PROPERTIES = "numberOfChildProperties";

   /**
    * Used as key to check if the property is an instance of the collection type.
    */
   public static final String COLLECTION = "java.util.Collection";

   /**
    * Used as key to get the object's actual type in string for if the property has an URI type.
    */
   public static final String URI_TYPE = "java.net.URI";

   /**
    * Used as key to get the object's actual type in string for if the property has an boolean
    * type.
    */
   public static final String BOOLEAN_TYPE = "java.lang.Boolean";

   /**
    * True string represented in a string.
    */
   public static final String TRUE_STR = "true";

   /**
    * False string represented in a string.
    */
   public static final String FALSE_STR = "false";

   /**
    * Used as key to get the object's actual type in string for if the property has an String type.
    */
   public static final String STRING_TYPE = "java.lang.String";

   /**
    * Used as key to get the object's actual type in string for if the property has an Long type.
    */
   public static final String LONG_TYPE = "java.lang.Long";

   /**
    * Used as key to get the object's actual type in string for if the property has an
    * Calendar(date time) type.
    */
   public static final String CALENDAR_TYPE = "java.util.Calendar";

}
