/*
 * Exposes the values of a DiagnosticValueProvider to JMX as a read-only dynamic MBean. register
 * builds an ObjectName from the domain and the colon-separated provider name and registers a new
 * bean under it, and unregister rebuilds the same name to remove it. Each read (getAttribute,
 * getAttributes, getMBeanInfo and invoke) asks the provider for its current JSON and flattens it
 * into a map keyed by leaf name, so nothing is cached between calls. Writes are either rejected or
 * ignored.
 */
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsValueMBean implements DynamicMBean {

   /**
    * Queried on every read; the bean keeps no copy of the values.
    */
   private DiagnosticValueProvider provider;

   private static final String DELIMITER_REGEXP = ":";
   private static final Logger logger = LoggerHelper.getLogger(DiagnosticsValueMBean.class);
   
   /**
    * Private, so instances are created only through register.
    */
   private DiagnosticsValueMBean(DiagnosticValueProvider provider) {
      this.provider = provider;
   }
   

   /**
    * Registration failures are logged and not rethrown, so the caller gets no signal that the bean
    * is absent.
    */
   public static void register(MBeanServer mBeanServer, String domain, DiagnosticValueProvider provider) {
      try {
         DiagnosticsValueMBean mbean = new DiagnosticsValueMBean(provider);
         mBeanServer.registerMBean(mbean, getMBeanName(domain, provider));
      } catch (InstanceAlreadyExistsException | MBeanRegistrationException
            | NotCompliantMBeanException e) {
         logger.error(e, "Failed to register mbean for provider: {0}", 
               new Object[] {provider.getProviderName()});
      } 
   }

   /**
    * Rebuilds the name with getMBeanName, so it must get the same domain and provider name that
    * register used.
    */
   static void unregister(MBeanServer mBeanServer, String domain, DiagnosticValueProvider provider) {
      try {
         mBeanServer.unregisterMBean(getMBeanName(domain, provider));
      } catch (MBeanRegistrationException | InstanceNotFoundException e) {
         logger.error("Failed to unregister mbean: {0} for provider: {1}", 
               new Object[] {getMBeanName(domain, provider), provider.getProviderName()});
      } 
   }

   /**
    * Example: provider name "cache:main:disk" gives type=cache, instance=main, compCat2=disk; the
    * compCat numbering starts at 2 because i has already passed the type and instance parts. A
    * name with no colon gives only type. Commas are refused by the assertion because they separate
    * key properties in an ObjectName string.
    */
   private static ObjectName getMBeanName(String domain, DiagnosticValueProvider provider) {
      String name = provider.getProviderName();
      String[] parts = name.split(DELIMITER_REGEXP);
      assert name.indexOf(',') == -1 : "name cannot have commas!:" + name;
      assert parts.length > 0 : "must have at least a type: " + name;
      int i = 0;
      Hashtable<String, String> table = new Hashtable<String, String>();
      table.put("type", parts[i++]);
      if (parts.length > 1) {
         table.put("instance", parts[i++]);
         for (; i < parts.length; i++) {
            table.put("compCat" + i, parts[i]);
         }
      }
      try {
         return new ObjectName(domain, table);
      } catch (MalformedObjectNameException e) {
         logger.error(e, "Failed to generate mbean name for domain:provider {0}:{1}",
               new Object[] {domain, name});
         // After logging, the caller receives null instead of a name.
         return null;
      }
   }
   
   @Override
   public Object getAttribute(String key)
         throws AttributeNotFoundException, MBeanException, ReflectionException {
      HashMap<String, Object> flatten = new HashMap<>();
      // Rebuilt from fresh provider data on every call.
      traverse("", provider.getProviderValues(), flatten);
      Object value = flatten.get(key);
      // A key absent from the flattened map is reported as not found.
      if (value == null) {
         throw new AttributeNotFoundException(key);
      } else {
         return value;
      }
   }

   @Override
   public AttributeList getAttributes(String[] attributes) {
      HashMap<String, Object> flatten = new HashMap<>();
      traverse("", provider.getProviderValues(), flatten);
      AttributeList attributeList = new AttributeList();
      // Requested names without a value are skipped, so the returned list can be shorter than the
      // request.
      for (int i = 0; i < attributes.length; i++) {
         String key = attributes[i];
         Object value = flatten.get(key);
         if (value != null) {
            Attribute attribute = new Attribute(key, value);
            attributeList.add(attribute);
         }
      }
      return attributeList;
   }
   
   /*
    * This is a helper API. In case there are key values in the 
    * nested JSON of same names in different nesting levels, it might result in
    * conflicts.
    * 
    * TODO: This mbean does not support arrays, it will convert json array
    * to string.
    */
   private void traverse(String prefix, JSONObject data, HashMap<String, Object> flatten) {
      // A provider that returns null JSON produces an empty map and therefore no attributes.
      if (data == null) {
         return;
      }
      Iterator<String> it = data.keys();
      while (it.hasNext()) {
         String key = it.next();
         try {
            Object value = data.get(key);
            if (value instanceof JSONObject) {
               traverse(prefix +"." +key, (JSONObject)value, flatten);
            } else if (value instanceof JSONArray) {
               //TODO: Support arrays
               flatten.put(key, value.toString());
            } else {
               flatten.put(key, value);
            }
         } catch (JSONException e) {
            // A key that cannot be read is logged and skipped; the remaining keys are still
            // flattened.
            logger.error(e, "Failed to read JSON key {0} for provider {1}", 
                  new Object[] {key, provider.getProviderName()});
         }
      }
   }

   @Override
   public void setAttribute(Attribute attribute)
         throws AttributeNotFoundException, InvalidAttributeValueException,
         MBeanException, ReflectionException {
      // Every single-attribute write is rejected.
      throw new InvalidAttributeValueException("Attribute is immutable");
   }

   @Override
   public AttributeList setAttributes(AttributeList attributes) {
      // The returned list holds the attributes that were set, so an empty list reports that none
      // were.
      return new AttributeList();
   }

   @Override
   public Object invoke(String actionName, Object[] params, String[] signature)
         throws MBeanException, ReflectionException {
      if ("getAttribute".equals(actionName)) {
         try {
            // Exactly one String argument is accepted; any other shape, and any
            // AttributeNotFoundException, reaches the caller wrapped in an MBeanException.
            if (params.length != 1 || !(params[0] instanceof String)) {
               throw new Exception("Invalid arguments for getAttribute");
            }
            return getAttribute((String)params[0]);
         } catch (Exception e) {
            throw new MBeanException(e);
         }
      } else if ("getAttributes".equals(actionName)) {
         // Each parameter is taken as an attribute name; copying into a String[] requires every
         // element to be a String.
         String[] stringArray = Arrays.copyOf(params, params.length, String[].class);
         return getAttributes(stringArray);
      }
      // Any other operation name is refused.
      throw new UnsupportedOperationException(
            "No operations other than ''getAttribute'' supported");
   }

   @Override
   public MBeanInfo getMBeanInfo() {
      // Attribute metadata is built from the current values, so the attribute set can differ
      // between calls. Each attribute's type is the runtime class name of its value, and each is
      // readable, not writable, and not an is-getter. No constructors, operations or notifications
      // are declared.
      List<MBeanAttributeInfo> attributes = new ArrayList<>();
      HashMap<String, Object> flatten = new HashMap<>();
      traverse("", provider.getProviderValues(), flatten);
      //TODO: Add support for JSON arrays
      for (Map.Entry<String, Object> entry : flatten.entrySet()) {
         String key = entry.getKey();
         Object value = entry.getValue();
         if (value == null) {
            continue;
         }
         attributes.add(new MBeanAttributeInfo(key, value.getClass().getName(), key, true, false,
               false));
      }
      return new MBeanInfo(this.getClass().getName(), provider.getProviderName() +
            " diagnostics", attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
   }
}
