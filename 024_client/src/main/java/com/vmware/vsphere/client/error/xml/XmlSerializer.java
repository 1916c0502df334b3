package com.vmware.vsphere.client.error.xml;

import com.vmware.vise.util.StringUtil;

import java.io.StringWriter;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to serialize objects into simple XML.
 * 
 * Object properties are read through their public getters. Annotations on the getters
 * (XmlElement, XmlArray, XmlAttribute, XmlText) and on the classes (XmlRoot, XmlElement)
 * control how a property is written: as a nested element, as a list of item elements,
 * as an attribute of the owning element, or as its text content.
 */
public class XmlSerializer {

	private Document _xmlDoc;
	
	/**
	 * Each serializer owns one DOM document, and a document holds a single root element. Use a new
	 * instance for every object.
	 */
	public XmlSerializer() {
		try {
			_xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new RuntimeException (ex);
		}
	}
	
	public String toXML () {
		
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			try {
				// Not every TransformerFactory supports this attribute, and some throw. Swallowing
				// the exception keeps serialization working, with the default indent width.
				factory.setAttribute("indent-number", new Integer(2));
			} catch (Exception ex) {
				//swallow
			}
			transformer = factory.newTransformer();
		} catch (TransformerConfigurationException ex) {
			throw new RuntimeException (ex);
		}
				
		transformer.setOutputProperty("indent", "yes");

		
		DOMSource source = new DOMSource(_xmlDoc);
		StringWriter out = new StringWriter();
		StreamResult result = new StreamResult(out);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new RuntimeException (e);
		}		

		return out.toString();
	}
	
	/**
	 * The top element is named "root" unless the object's class has a non-empty XmlRoot value.
	 */
	static public String toXML(Object obj) {
		XmlSerializer xmlSerializer = new XmlSerializer();
		xmlSerializer.encode(obj, "root");
		return xmlSerializer.toXML();
	}
	
    /**
     * Encodes an object in XML and returns the DOM element encoding
     * the object.
     * @param obj Java object
     * @param name Name of the DOM element
     */
    public Element encode(Object obj, String name) {
    	return encodeValue(obj, name, null);
    }
    
	/**
	 * A null value writes no element and returns null. Only the top-level call has a null parent.
	 */
	private Element encodeValue(Object obj, String name, Element parent) {		
		Element result = null;		
		
		if (obj == null) {
			return result; //null object - no element
		}
		
		TypeCode type = getDataTypeFromObject(obj);			
			
		// A non-empty XmlRoot on the value's class overrides the element name, also for nested
		// values.
		XmlRoot root = obj.getClass().getAnnotation(XmlRoot.class);
		if (root != null) {
			if (!StringUtil.isNullOrEmpty(root.value())) {
				name = root.value();
			}
		}
			
		result = _xmlDoc.createElement(name);
		if (parent == null) {
			//no parent means that element is a root and thus added to the document
			_xmlDoc.appendChild(result);
		} else {
			parent.appendChild(result);
		}
				
		if (type == TypeCode.ObjectType) {
			encodeObjectProperties(obj, result);
		} else if (type == TypeCode.ArrayType) {
			//no item name given - items use the default element name
			encodeListElements(obj, result, null);
		} else {
			//string, number, boolean or date - use toString value as text
			String valueJson = obj.toString();
			result.appendChild(_xmlDoc.createTextNode(valueJson));
		}
		
		return result;
	}

	private void encodeListElements (
								Object arrayKnownToBeNotNullField,
								Element parent,
								String itemElementName) {
		
		if (itemElementName == null) {
			itemElementName = "item";
		}
		
		// Null items are skipped.
		if (arrayKnownToBeNotNullField == null) {
			return;
		}
		
		List<Object> listToIterate = null;
		if (arrayKnownToBeNotNullField instanceof List) {
			listToIterate = (List<Object>) arrayKnownToBeNotNullField;
		} else if (arrayKnownToBeNotNullField.getClass().isArray()) {
			listToIterate = new ArrayList<Object>();
			int l = Array.getLength(arrayKnownToBeNotNullField);
            for (int i=0; i < l; i++) {
                Object obj = Array.get(arrayKnownToBeNotNullField, i);
                // Array items become their toString values, so they are written as text elements,
                // never as nested objects. List items keep their type.
                listToIterate.add(obj == null ? null : obj.toString());
            }
		} else {
			throw new RuntimeException("Unexpected type " + arrayKnownToBeNotNullField.getClass().getName());
		}
		
		//for arrays the list elements are the string values of the array elements
		for (Object item : listToIterate) {
			if (item == null) {
				continue;
			}

			// An item class with a non-empty XmlElement names its element. Otherwise the item gets
			// the given name, or "item".
			XmlElement xmlElement = item.getClass().getAnnotation(XmlElement.class);
			String elementName = itemElementName; //default list element name
			if (xmlElement != null) {
				if (!StringUtil.isNullOrEmpty(xmlElement.value())) {
					elementName = xmlElement.value(); //from expl. annotation but not emtpy
				}
			}
			encodeValue(item, elementName, parent);
		}
	}

	private void encodeObjectProperties(Object obj, Element parent) {
		
		Class<?> cls = obj.getClass();

		for (Method method : cls.getMethods()) {
			String methodName = method.getName();
			// Any public method without arguments whose name starts with "get" and is longer than
			// "get" is read as a property.
			if (methodName.startsWith("get") && !methodName.equals("getClass")
					&& methodName.length() > 3 && method.getParameterTypes().length == 0) {

				boolean hasAnnotations =
						(method.getAnnotations().length > 0);

				// Lowercases the fourth character, so "getFaultList" gives "faultList".
				String propertyName = String.format(
						"%c%s",
						Character.toLowerCase(methodName.charAt(3)),
						methodName.substring(4));

				Object propertyValue = null;
				try {
					propertyValue = method.invoke(obj);
				} catch (Exception e) {
					throw new RuntimeException("Error invoking " + methodName + " on " 
							+ obj.getClass().getName(), e);
				}

				if (propertyValue == null) {
					continue; //null property - will not be included
				}

				if (!hasAnnotations) { //no explicit annotation is specified - serialize property simply

					encodeValue(propertyValue, propertyName, parent);
					continue;
				}
				
				encodeObjectProperty(method, propertyName, propertyValue, parent);
			}
		}
	}
	
	private void encodeObjectProperty(
			AnnotatedElement accessor,
			String propertyName, Object propertyValue,
			Element objectElement) {
		
		TypeCode type = getDataTypeFromObject(propertyValue);
		
		XmlElement eannot = accessor.getAnnotation(XmlElement.class);
		if (eannot != null) {
			//override the property name with the annotation's non-empty value
			String elementValue = eannot.value();
			if (!StringUtil.isNullOrEmpty(elementValue)) {
				propertyName = elementValue;
			}
		}
		
		// An XmlElement annotation on a list writes the items straight into the owner, each named
		// after the property. Without it, a wrapper element named by XmlArray or the property
		// holds "item" children.
		if (type == TypeCode.ArrayType) {
			String propName = propertyName; //default list wrapper name
			
			if (eannot != null) {
				//items are written directly into the owning element, named after the property
				encodeListElements(propertyValue, objectElement, propName);
				return;
			}			
			
			//no XmlElement annotation - check for XmlArray
			XmlArray aannot = accessor.getAnnotation(XmlArray.class);
			if (aannot != null) {
				String xmlArrayName = aannot.value();
				if (!StringUtil.isNullOrEmpty(xmlArrayName)) {
					propName = xmlArrayName;
				}
			}
			propertyName = propName;
		} else if (type == TypeCode.StringType || type == TypeCode.NumberType
				|| type == TypeCode.BooleanType || type == TypeCode.IntegerType) {
			
			String propValue = propertyValue.toString();
			
			// XmlText takes precedence over XmlAttribute.
			XmlText xannot = accessor.getAnnotation(XmlText.class);
			if (xannot != null) {
				objectElement.appendChild(_xmlDoc.createTextNode(propValue));
				return;
			}
											
			XmlAttribute attrAnnot = accessor.getAnnotation(XmlAttribute.class);
			String attrName = null;
			if (attrAnnot != null) {
				attrName = attrAnnot.value();
			}
			// An attribute is written only when its name is non-empty. Otherwise the value falls
			// through to a child element.
			if (!StringUtil.isNullOrEmpty(attrName)) {
				objectElement.setAttribute(attrName, propValue); //escaped
				return;
			}			
		} 
		
		// Date and Calendar values, and objects, always become child elements.
		encodeValue(propertyValue, propertyName, objectElement);
	}

	private TypeCode getDataTypeFromObject(Object object) {
		if (object instanceof Number) {
			return TypeCode.NumberType;
		}
		
		if (object instanceof Integer) {
			return TypeCode.IntegerType;
		}
		
		if (object instanceof Boolean) {
			return TypeCode.BooleanType;
		}
		
		if (object instanceof String || object instanceof Enum) {
			return TypeCode.StringType;
		}
		
		if (object instanceof Date || object instanceof Calendar) {
			return TypeCode.DateType;
		}
		
		if (object instanceof List) {
			return TypeCode.ArrayType;
		}
		
		if (object.getClass().isArray()) {
			return TypeCode.ArrayType;
		}
		
		if (object instanceof Object) {
			return TypeCode.ObjectType;
		}
		
		return TypeCode.StringType;
	}
	
	private enum TypeCode {
		NumberType,
		IntegerType,
		BooleanType,
		StringType,
		ObjectType,
		DateType,
		XMLType,
		ArrayType
	}
	
}
