package edu.cyverix.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlProperties
{
	/* ------------------------------------------------------------------
	 * CONSTANTS
	 * ------------------------------------------------------------------
	 */

	protected static final String PROPERTY_TAG = "property";
	protected static final String NAME_PROPERTY_ATTR = "name";

	protected static final String STRING_VALUE_TAG = "string";
	protected static final String OBJECT_VALUE_TAG = "object";

	/* ------------------------------------------------------------------
	 * DATA MEMBERS
	 * ------------------------------------------------------------------
	 */

	private File _file;
	protected Document _doc;

	/* ------------------------------------------------------------------
	 * METHODS
	 * ------------------------------------------------------------------
	 */

	public synchronized Object get(final Object key)
	{
		if (key == null)
		{
			throw new NullPointerException("key");
		}

		// Get the property element.
		Element property = resolveProperty(key.toString(), false);
		if (property == null)
		{
			return null;
		}

		if (! property.hasChildNodes())
		{
			// an empty property has been found.
			return null;
		}

		// Return the value of the property.
		return getObjectFromProperty(property);
	}

	public synchronized Object put(final Object key, final Serializable value)
	{
		if (key == null)
		{
			throw new NullPointerException("key");
		}

		if (value == null)
		{
			throw new NullPointerException("value");
		}

		// If there is previous object replaced by this value, it will be
		// returned from this method after the new value and its associates
		// key are populated in the memory and disk.
		Object replacedObj = null;

		// Create the value element for the new value.
		Element newProperty = createPropertyValue(value);

		// Find property by key, where new value is looking to be replaced
		Element property = resolveProperty(key.toString(), true);
		if (property != null)
		{
			if (property.hasChildNodes())
			{
				// Look for the first child element.
				Node n = property.getFirstChild();
				while (n != null && n.getNodeType() != Element.ELEMENT_NODE)
				{
					n = n.getNextSibling();
				}
				if (n != null)
				{
					// Get the oldValue as an object for the future return.
					Element propertyValue = (Element) n;
					property.replaceChild(newProperty, propertyValue);
					replacedObj = getObjectFromPropertyValue(propertyValue);
				}
			}
			else
			{
				property.appendChild(newProperty);
			}
		}

		// Persist changes to underlying XML file.
		persistChange();

		// This method should return replaced object.
		return replacedObj;
	}

	public synchronized Object remove(final Object key)
	{
		if (key == null)
		{
			throw new NullPointerException("key");
		}

		// Get the removed value as an object for the future return.
		Element property = resolveProperty(key.toString(), false);
		if (property != null)
		{
			property.getParentNode().removeChild(property);
			Object removedObj = getObjectFromProperty(property);

			persistChange();

			return removedObj;
		}

		// At this point, no matching node was found.
		return null;
	}

	public synchronized Enumeration keys()
	{
		// Get property keys from xml document.
		Vector keys = new Vector();

		Element firstLevelElement = _doc.getDocumentElement();
		NodeList nl = firstLevelElement.getElementsByTagName(PROPERTY_TAG);

		if (nl.getLength() > 0)
		{
			int len = nl.getLength();
			for (int i=0; i<len; i++)
			{
				Element element = (Element) nl.item(i);
				String property = null;

				// Get the name of the property
				if ((property = element.getAttribute(NAME_PROPERTY_ATTR)) != null)
				{
					keys.add(property);
				}
			}
		}

		return keys.elements();
	}

	public synchronized Enumeration elements()
	{
		// Get all values of all properties.
		Vector v = new Vector();

		Element firstLevelElement = _doc.getDocumentElement();

		NodeList nl = firstLevelElement.getElementsByTagName(PROPERTY_TAG);

		if (nl.getLength() > 0)
		{
			int len = nl.getLength();
			for (int i=0; i<len; i++)
			{
				Element element = (Element) nl.item(i);

				// Reads into a one property value at a time
				if (element.getAttribute(NAME_PROPERTY_ATTR) != null)
				{
					Object lastObj = getObjectFromProperty(element);
					if (lastObj != null)
					{
						v.add(lastObj);
					}
				}
			}
		}

		return v.elements();
	}

	protected Element createPropertyValue(final Serializable value)
	{
		Element e;
		if (value instanceof String)
		{
			e = _doc.createElement(STRING_VALUE_TAG);
			e.appendChild(_doc.createTextNode(value.toString()));
		}
		else
		{
			e = _doc.createElement(OBJECT_VALUE_TAG);

			String encodedBytes = Base64.encode(convertObjectIntoByteArray(value));
			if (encodedBytes == null)
			{
				e.appendChild(_doc.createTextNode(""));
			}
			else
			{
				e.appendChild(_doc.createTextNode(encodedBytes));
			}
		}

		return e;
	}

	protected Object getObjectFromProperty(final Element property)
	{
		if (property.hasChildNodes())
		{
			// Look for the first child element.
			Node n = property.getFirstChild();
			while (n != null && n.getNodeType() != Element.ELEMENT_NODE)
			{
				n = n.getNextSibling();
			}

			if (n != null)
			{
				Element propertyValue = (Element) n;
				return getObjectFromPropertyValue(propertyValue);
			}
		}

		return null;
	}

	protected Object getObjectFromPropertyValue(Element propertyValue)
	{
		Object obj = null;
		if (STRING_VALUE_TAG.equals(propertyValue.getNodeName()))
		{
			obj = new String();
			if (propertyValue.hasChildNodes())
			{
				Node attr = propertyValue.getFirstChild();
				obj = attr.getNodeValue();
			}
		}
		else
		{
			if (propertyValue.hasChildNodes())
			{
				Node attr = propertyValue.getFirstChild();
				obj = convertByteArrayIntoObject(Base64.decode(attr.getNodeValue()));
			}
		}

		return obj;
	}

	protected synchronized Element resolveProperty(final String key,
																								 final boolean create)
	{
		// Go down to the last level in xml tree.
		Element keyLevel = _doc.getDocumentElement();
		NodeList nodeList = keyLevel.getElementsByTagName(PROPERTY_TAG);

		Element property = null;
		if (nodeList.getLength()>0)
		{
			// Looking for key by a unique property.
			Element tmp;
			String propValue;
			for (int i=nodeList.getLength()-1; i>=0 && property == null; --i)
			{
				tmp = (Element) nodeList.item(i);

				if ((propValue = tmp.getAttribute(NAME_PROPERTY_ATTR)) != null)
				{
					// comparing with the key to find the right property.
					if (propValue.equals(key))
					{
						property = tmp;
					}
				}
			}
		}

		// Since there is no property with this key but it has to be created
		// for the new key-value pair, create one.
		if (property == null && create)
		{
			// New property element.
			property = _doc.createElement(PROPERTY_TAG);

			// Property attribute with property name.
			Attr nameAtr = _doc.createAttribute(NAME_PROPERTY_ATTR);

			nameAtr.setValue(key);

			property.getAttributes().setNamedItem(nameAtr);

			// Appending new property to xml document.
			keyLevel.appendChild(property);
		}

		return property;
	}

	protected void persistChange()
	{
		// Persist changed xml document in disk.
		try
		{
			DOMSource source = new DOMSource(_doc);
			StreamResult result = new StreamResult(_file);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformer.transform(source, result);
		}
		catch(Exception e)
		{
			System.out.println(e);
			throw new IllegalStateException("could not save " + _file, e);
		}
	}

	protected byte[] convertObjectIntoByteArray(final Object o)
	{
		if (o == null)
		{
			return null;
		}

		byte[] ret = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			ret = baos.toByteArray();
			oos.close();
			baos.close();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("value cannot be serialized", e);
		}

		return ret;
	}

	protected Object convertByteArrayIntoObject(final byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		Object ret = null;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			ret = ois.readObject();
			bais.close();
			ois.close();
		}
		catch (Exception e)
		{
			System.out.println("Could not deserialized the object: " +
												 e.getMessage());
		}

		return ret;
	}

	public static void main(String args[])
	{
		if (args.length != 1)
		{
			System.out.println("Usage: XmlProperties filename");
			System.exit(0);
		}

		String filename = args[0];
		XmlProperties p = new XmlProperties(filename);
		p.put("address", "203.0.113.1");
	}

	/* ---------------------------------------------------------------------
	 * Constructors.
	 * ---------------------------------------------------------------------
	 */

	public XmlProperties(final String filename)
	{
		if (filename == null)
		{
			throw new NullPointerException("filename");
		}

		try
		{
			// Create the document builder.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// Do not resolve external entities from the parsed file.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Is the file already there?
			this._file = new File(filename);
			boolean createDOM = true;
			if (_file.exists())
			{
				try
				{
					FileInputStream fis = null;
					byte[] cont = null;
					String contents = null;

					fis = new FileInputStream(_file);
					cont = new byte[(int) _file.length()];
					fis.read(cont);
					fis.close();
					contents = new String(cont);

					// Now parse it from scratch.
					_doc = db.parse(new ByteArrayInputStream(
																		contents.getBytes()));

					// No exception thrown so far. It means no creation of the
					// dom is required, so it has been created already.
					createDOM = false;
				}
				catch (Exception e)
				{
					System.out.println("Error parsing existing file. It will "+
														 "be re-created.");
				}
			}

			if (createDOM)
			{
				// Build DOM document model for this xml.

				String newonecontent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
																"<xml-properties/>";

				_doc = db.parse(new ByteArrayInputStream(newonecontent.getBytes()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
