package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileElement;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.host.VirtualSwitchProfile;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to pre-process unsupported Policy meta-data. It converts
 * parameters to families of primitive parameters if their meta-data type is
 * complex.
 */
public final class PreProcessUtil {
   private static final Log _logger = LogFactory
     .getLog(PreProcessUtil.class);

   private PreProcessUtil() {
   }

   /**
    * Breaks down the complexParam into a family of primitive types
    *
    * @param complexParam
    *           KeyAnyValue with ComplexType
    * @return a family of primitive type KeyAnyValue
    */
   public static KeyAnyValueImpl[] convertToPrimitiveParameters(
      final KeyAnyValue complexParam) {

      // A missing parameter or value gives an empty array, never null.
      if (complexParam == null || complexParam.getValue() == null) {
         return new KeyAnyValueImpl[0];
      }

      final ArrayList<KeyAnyValueImpl> aList =
         new ArrayList<KeyAnyValueImpl>();
      final Object paramValue = complexParam.getValue();
      final Class<?> clazz = paramValue.getClass();

      // getFields lists public fields, including inherited ones. Each becomes a parameter keyed by
      // the field name. A field whose read fails is logged and left out.
      for (final Field field : clazz.getFields()) {
         KeyAnyValueImpl primitiveParam;
         int mod = field.getModifiers();
         if (Modifier.isPublic(mod)) {
            primitiveParam = new KeyAnyValueImpl();
            primitiveParam.setKey(field.getName());

            try {
               primitiveParam.setValue(field.get(paramValue));
            } catch (final Exception e) {
               _logger.error("Setting primitive param value failed", e);
               continue;
            }
            aList.add(primitiveParam);
         }
      }

      final KeyAnyValueImpl result[] = new KeyAnyValueImpl[aList.size()];
      return aList.toArray(result);

   }

   /**
    * Replaces the complex type parameter with a families of primitive types
    * parameter. Populates the parameter label, summary and description
    *
    * @param meta
    *           the Policy metadata
    * @return the PolicyMetada
    */
   public static PolicyMetadata processPolicyMeta(final PolicyMetadata meta) {
      // process possibleOption parameters
      if (!ProcessUtil.hasValidPossibleOption(meta)) {
         return meta;
      }

      for (PolicyOptionMetadata pom : meta.possibleOption) {
         if (pom == null || pom.parameter == null) {
            continue;
         }

         processPolicyOptionMeta(pom);
      }

      // The same instance is returned, with its option parameter arrays replaced in place.
      return meta;
   }

   /**
    * Processes the pom.parameters that are complex types
    *
    * @param pom
    *           policy option metadata
    */
   public static void processPolicyOptionMeta(final PolicyOptionMetadata pom) {
      // Assumes pom and pom.parameter are non-null; processPolicyMeta skips options where they are
      // not.
      for (ParameterMetadata pm : pom.parameter) {
         if (ProcessUtil.isComplexTypeParamMeta(pm)) {
            // The whole parameter array is replaced by the expanded fields of the first complex
            // parameter. Any other parameters of this option are dropped, and later complex ones
            // are not expanded. If expansion fails, the option is left with no parameters.
            pom.parameter = convertComplexMetaToPrimitive(pm);
            break;
         }
      }
   }

   /**
    * Converts the complex parameter metadata to a family of primitive
    * parameters metadata.
    *
    * @param parameter
    *           the parameter metadata
    * @return an array of primitive parameter metadata
    */
   public static ParameterMetadata[] convertComplexMetaToPrimitive(
      final ParameterMetadata parameter) {
      ParameterMetadata[] emptyResult = new ParameterMetadata[0];
      if (parameter == null || parameter.type == null) {
         return emptyResult;
      }

      final ArrayList<ParameterMetadata> aList =
         new ArrayList<ParameterMetadata>();

      // extract the underlying type of the parameter meta-data type
      Class<?> clazz = ProcessUtil.getParamMetaClass(parameter);
      if (clazz == null) {
         _logger.error("Cannot get class info from parameter meta-data");
         return emptyResult;
      }

      // populate the result (family of primitive parameters metadata
      for (final Field field : clazz.getFields()) {
         ParameterMetadata newParamMeta;
         int mod = field.getModifiers();
         if (Modifier.isPublic(mod)) {
            newParamMeta = new ParameterMetadata();
            String simpleTypeName =
               ProcessUtil.convertToSimpleTypeName(field.getType());
            newParamMeta.type = new TypeNameImpl(simpleTypeName);

            // Each generated parameter is optional with no default, and all four description
            // strings carry the field name.
            newParamMeta.defaultValue = null;
            newParamMeta.optional = true;
            newParamMeta.id =
               new ExtendedElementDescription(field.getName(),
                  field.getName(), field.getName(), field.getName(),
                  new KeyAnyValue[] {});

            aList.add(newParamMeta);
         }
      }

      final ParameterMetadata result[] = new ParameterMetadata[aList.size()];
      return aList.toArray(result);
   }

   /**
    * Retrieves the key of an applyProfileElement instance. Casts the obj to the
    * known type (ApplyProfileElement, VirtualSwitchProfile, ApplyProfile) and
    * reports the key property
    *
    * @param obj
    *           the AppplyProfile element instance
    * @return the key value or null if the argument is null or of unsupported
    *         type
    */
   public static String getApplyProfileElementKey(final Object obj) {
      // The checks run in this order, so an object of more than one of these types reports the
      // first matching key. An ApplyProfile reports profileTypeName rather than a key.
      if (obj instanceof ApplyProfileElement) {
         return ((ApplyProfileElement) obj).key;
      }

      if (obj instanceof VirtualSwitchProfile) {
         return ((VirtualSwitchProfile) obj).key;
      }

      if (obj instanceof ApplyProfile) {
         return ((ApplyProfile) obj).profileTypeName;
      }

      return null;
   }

   /**
    * Retrieves the value of the specified public field of the object.
    * Supports only String values
    *
    * @param obj
    *           can be any of the ApplyProfileElement classes
    * @param fieldName
    *           the apply profile element property name
    * @return the value of the specified field in the ApplyProfileElement
    *         instance, or an empty string if it cannot be retrieved
    */
   public static String getStringPropertyValue(final Object obj,
      final String fieldName) {
      String emptyKey = "";

      if (obj == null) {
         return emptyKey;
      }

      // search for the field, ignoring case
      final Class<?> clazz = obj.getClass();
      Field found = null;
      // Field names match ignoring case, and the first match in getFields order wins.
      for (final Field f : clazz.getFields()) {
         if (f.getName().equalsIgnoreCase(fieldName)) {
            found = f;
            break;
         }
      }

      if (found == null) {
         return emptyKey;
      }

      // get the value
      int modifiers = found.getModifiers();
      // Static fields are rejected, so only instance properties are read.
      if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
         return emptyKey;
      }

      Object value = null;
      try {
         value = found.get(obj);
      } catch (final Exception e) {
         _logger.error("Value cannot be retrieved", e);
         return emptyKey;
      }

      // A null field value also fails this check, so it yields an empty string just like a
      // non-String value.
      if (value instanceof String == false) {
         return emptyKey;
      }

      return (String) value;
   }

   /**
    * Replaces the existing ComplexType KeyAnyValue parameter with a set of
    * primitive KeyAnyValue parameters
    *
    * @param policy
    *           the input Policy instance
    * @param complexParam
    *           the ComplexType parameter
    * @return a Policy instance with fixed complex parameter or the input Policy
    *         if the complexParam is not specified
    */
   public static Policy convertComplexParamToPrimitive(
         final Policy policy,
         final KeyAnyValue complexParam) {

      if (!ProcessUtil.hasValidOptionParam(policy)) {
         return policy;
      }

      if (!ProcessUtil.isComplexTypeKeyValue(complexParam)) {
         return policy;
      }

      // The policy's whole parameter array is replaced by the fields of complexParam alone, so any
      // other parameters of the option are dropped. The same Policy instance is returned, changed
      // in place.
      policy.policyOption.parameter = convertToPrimitiveParameters(
            complexParam);

      return policy;
   }

   /**
    * Searches through all the params in the policies and returns the first
    * complex param it encounters
    *
    * @param policy the policy
    * @return the parameter with complex type or specifies null if no such param
    *         is found
    */
   public static KeyAnyValue getComplexTypeParam(final Policy policy) {
      if (!ProcessUtil.hasValidOptionParam(policy)) {
         return null;
      }

      // Returns only the first complex parameter; later ones are left as they are.
      for (KeyAnyValue kavParam : policy.policyOption.parameter) {
         if (kavParam != null && kavParam.getValue() != null
               && ProcessUtil.isComplexTypeKeyValue(kavParam)) {
            return kavParam;
         }
      }

      return null;
   }

   /**
    * @param field the field
    * @return the name of the component type as reported by Class.getName().
    * If a field is not of an array type, specifies empty string
    */
   public static String getComponentTypeName(final Field field) {
      if (field == null) {
         return "";
      }

      if (!field.getType().isArray()) {
         return "";
      }

      // This is Class.getName() of the element type, e.g. "java.lang.String" for a String[] field
      // and "int" for an int[] field.
      return field.getType().getComponentType().getName();
   }
}
