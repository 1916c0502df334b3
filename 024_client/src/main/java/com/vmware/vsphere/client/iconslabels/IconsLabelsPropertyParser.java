/*
 * Builds an object of a given class from a DOM element by reflection. Each declared field is
 * filled from the first descendant element whose tag equals the field name. Array fields read
 * child elements under a wrapper tag named by the field, and those child tags are the component
 * type's mapped or simple name. Nested objects recurse through createObjectFromXml, while leaf
 * text comes from getNodeValue. The only shared state is the static, unmodifiable type-name map.
 */
package com.vmware.vsphere.client.iconslabels;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconsLabelsPropertyParser {
   /**
    * Map java type (fully qualified name) to its actionscript equivalent.
    */
   private static final Map<String, String> _javaActionscriptTypeMap;

   /**
    * Method used to match java fully qualified names which deffer between server
    * and client to the appropriate actionscript fully qualified names.
    */
   static {
      // Keys are server-side Java class names and values are the names expected as element tags.
      // For example, entries of a PropertyConstraint[] field are looked up under the mapped name
      // first.
      Map map = new HashMap<String, String>();

      map.put("com.vmware.vsphere.client.iconslabels.model.IconLabelSpec",
             "com.vmware.ui.objectrepresentation.model.IconLabelSpec");

      map.put("com.vmware.vsphere.client.iconslabels.model.ObjectRepresentationSpec",
             "com.vmware.ui.objectrepresentation.model.ObjectRepresentationSpec");

      map.put("com.vmware.vise.data.query.PropertyConstraint",
             "com.vmware.data.query.PropertyConstraint");

      map.put("com.vmware.vise.data.query.CompositeConstraint",
             "com.vmware.data.query.CompositeConstraint");

      _javaActionscriptTypeMap  = Collections.unmodifiableMap(map);
   }

   /**
    * Recursive method used for constructing an object from an xml element.
    *
    * @param element
    * @throws ClassNotFoundException
    * @throws IllegalAccessException
    * @throws InstantiationException
    */
   @SuppressWarnings("unchecked")
   public static <T> T createObjectFromXml(
      final Element element,
      final Class<T> clazz) throws InstantiationException,
                                   IllegalAccessException,
                                   ClassNotFoundException {
      // Class.newInstance needs an accessible no-argument constructor, otherwise it throws
      // InstantiationException or IllegalAccessException.
      Object newInstance = clazz.newInstance();

      // getDeclaredFields returns only fields declared on clazz itself, so inherited fields are
      // left at their defaults.
      for (final Field field : clazz.getDeclaredFields()) {
         field.setAccessible(true);

         String fieldName = field.getName();
         Class<?> fieldType = field.getType();

         // If the wrapper tag for an array field is absent, createPropertyArray returns null and
         // the field is set to null.
         if (fieldType.isArray()) {
            Object array = createPropertyArray(element, fieldType, fieldName);
            field.set(newInstance, array);
         } else {
            Object fieldValue = createProperty(element, fieldType, fieldName);
            // The element text must match an enum constant name exactly, or Enum.valueOf throws
            // IllegalArgumentException.
            if (fieldType.isEnum() && fieldValue instanceof String) {
               field.set(newInstance, Enum.valueOf(
                  (Class<Enum>)fieldType, (String) fieldValue));
            } else {
               // The value is a String, a boxed value or null. A primitive field given null or a
               // mismatched type makes field.set throw IllegalArgumentException.
               field.set(newInstance, fieldValue);
            }
         }
      }

      return (T)newInstance;
   }

   /**
    * @param element - A reference to an xml tag which will be processed.
    * @param arrayType - The array type.
    * @param prefix - The array tag name inside the xml file.
    *
    * @return An array with parsed xml objects
    *
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws ClassNotFoundException
    */
   private static Object[] createPropertyArray(
      final Element element,
      final Class<?> arrayType,
      String prefix) throws InstantiationException,
                             IllegalAccessException,
                             ClassNotFoundException {

      Class<?> componentType = arrayType.getComponentType();
      if (componentType == null) {
         componentType = arrayType;
      }

      NodeList properties;
      // getElementsByTagName searches every descendant in document order, not only direct
      // children, so the first matching tag at any depth is used.
      Node node = element.getElementsByTagName(prefix).item(0);
      if (node == null) {
         return null;
      }

      Element subTree = (Element) node;
      // Tries the mapped full name first, then falls back to the simple name. For String[] this
      // means "java.lang.String", then "String".
      String name = getActionscriptTypeName(componentType.getName());

      properties = subTree.getElementsByTagName(name);

      if (properties.getLength() == 0) {
         name = getActionscriptTypeName(componentType.getSimpleName());
         properties = subTree.getElementsByTagName(name);
      }

      // The cast to Object[] holds only for reference component types, so a primitive array such
      // as int[] would throw ClassCastException here.
      Object[] arr = (Object[]) Array.newInstance(componentType, properties.getLength());
      for (int i = 0; i < properties.getLength(); i++) {
         Object value = null;

         // The decision uses the tag name. Tags such as "String" or "Integer" take the node's text
         // value, and any other tag is rebuilt as a nested componentType object.
         if (isSimpleType(name)) {
            value = getNodeValue(properties.item(i));
         } else {
            value = createObjectFromXml((Element) properties.item(i), componentType);
         }

         arr[i] = value;
      }

      return arr;
   }

   /**
    * Returns the string value of a simple type property.
    */
   private static Object createProperty(
      final Element element,
      final Class<?> fieldType,
      String prefix) throws InstantiationException {
      Object value = null;
      NodeList properties = element.getElementsByTagName(prefix);
      if (properties.getLength() > 1 && fieldType.isArray()) {
         throw new InstantiationException();
      }
      // A missing tag leaves the field null. With several matches only the first one, at any
      // depth, is read.
      if (properties.getLength() == 0) {
         return null;
      }
      value = getNodeValue(properties.item(0));
      return value;
   }

   /**
    * Returns the mapped name when present, otherwise the input unchanged. Simple names therefore
    * always pass through as they are.
    */
   private static String getActionscriptTypeName(String xmlTypeName) {
      if (_javaActionscriptTypeMap.containsKey(xmlTypeName)) {
         return _javaActionscriptTypeMap.get(xmlTypeName);
      } else {
         return xmlTypeName;
      }
   }

   /**
    * Retrieves the value of a certain xml node.
    */
   private static Object getNodeValue(final Node item) {
      // Walks down until it reaches a text node. At each level it descends into the first element
      // child, or otherwise ends on the last child. For <iconId>vm</iconId> it returns "vm". For
      // <v><int>5</int></v> it descends into <int>, sets the flag and converts "5" to Integer 5.
      // An element with no children yields null.
      Node firstChild = item;
      boolean simpleTypeValue = false;

      while (firstChild.getNodeType() != Node.TEXT_NODE) {
         NodeList nodeList = firstChild.getChildNodes();
         if (nodeList.getLength() == 0) {
            return null;
         }

         for (int i = 0; i < nodeList.getLength(); i++) {
            Node intFchild = nodeList.item(i);
            firstChild = intFchild;
            if (intFchild.getNodeType() == Node.ELEMENT_NODE) {
               // means that the current object has a simple value
               simpleTypeValue = true;
               break;
            }
         }
      }
      String value = firstChild.getNodeValue();

      // The flag is set only when an element child was descended into, so plain text is returned
      // as a String without conversion.
      if (!simpleTypeValue) {
         return value;
      } else {
         Node parentNode = firstChild.getParentNode();
         if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
            String elementName = parentNode.getNodeName();
            return createSimpleTypeValue(elementName, value);
         } else {
            return value;
         }
      }
   }

   /**
    * The match ignores case, so tags like "string" or "INT" also count as simple.
    */
   private static boolean isSimpleType(String type) {
      boolean simple = false;
      if ("Byte".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Short".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Integer".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Long".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Float".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Double".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Boolean".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("Character".equalsIgnoreCase(type) || "char".equalsIgnoreCase(type)) {
         simple = true;
      } else if ("String".equalsIgnoreCase(type)) {
         simple = true;
      }

      return simple;
   }

   /**
    * Number parsing throws NumberFormatException on bad text. Boolean.valueOf returns true only
    * for "true" in any case. A character value must be exactly one character long, or the result
    * is null. Unknown type names return the text unchanged.
    */
   private static Object createSimpleTypeValue(String type, String val) {
      Object simpleTypeValue = null;

      if ("Byte".equalsIgnoreCase(type)) {
         simpleTypeValue = Byte.valueOf(val);
      } else if ("Short".equalsIgnoreCase(type)) {
         simpleTypeValue = Short.valueOf(val);
      } else if ("Integer".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type)) {
         simpleTypeValue = Integer.valueOf(val);
      } else if ("Long".equalsIgnoreCase(type)) {
         simpleTypeValue = Long.valueOf(val);
      } else if ("Float".equalsIgnoreCase(type)) {
         simpleTypeValue = Float.valueOf(val);
      } else if ("Double".equalsIgnoreCase(type)) {
         simpleTypeValue = Double.valueOf(val);
      } else if ("Boolean".equalsIgnoreCase(type)) {
         simpleTypeValue = Boolean.valueOf(val);
      } else if ("Character".equalsIgnoreCase(type) || "char".equalsIgnoreCase(type)) {
         if (val.length() == 1) {
            char charAt = val.charAt(0);
            simpleTypeValue = new Character(charAt);
         }
      } else {
         simpleTypeValue = val;
      }

      return simpleTypeValue;
   }
}
