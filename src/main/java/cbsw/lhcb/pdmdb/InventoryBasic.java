package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** PDMDB test result root class.
 * Results are kept as attributes of <pdmdb> elements in an XML document.
 */
public class InventoryBasic {
	Document inventoryDocument;
	Element inventoryElement;

	Element currentElement;

	/** Load an XML inventory file into its own Document.
	 */
	public InventoryBasic(String inventoryFilename, String inventoryName) {
		try {
			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
			// External entities are switched off and entity references left unexpanded before the
			// file is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			inventoryDocument= dbf.newDocumentBuilder().parse(new File(inventoryFilename));
			inventoryElement= inventoryDocument.getDocumentElement();
		} catch(Exception e) {
			throw new RuntimeException("TesterSequence.loadInventory()|" + e);
		}
	}

	/** Mark the attribute <i>name</i> of each <pdmdb> element as its ID attribute.
	 */
	public void doIndex(String name, String name2) {
		NodeList nl= inventoryDocument.getElementsByTagName("pdmdb");
		System.out.println("Found " +nl.getLength() +" PDMDBs");
		for (int i=0; i<nl.getLength(); i++) {
			Element e= (Element)nl.item(i);
			// setIdAttribute throws when the element lacks the attribute. Such elements are logged
			// and stay out of reach of getElementById.
			try {
				e.setIdAttribute(name, true);
			} catch(DOMException de) {
				System.err.println("Node " + i +" has no index field.");
			}
		}
	}

	/** Find or create a PDMDB result record based upon PDMDB ID.
	 * @param key PDMDB identity
	 * @param keyPattern the key must match this regular expression
	 * @param template not used
	 * @param attrName attribute name of the PDMDB ID value in the <pdmdb> element
	 * @return the key value
	 */
	public String identify(String key, String keyPattern, String template, String attrName) {
		// Unlike Inventory.identify, a non-matching key throws instead of returning null.
		if (!key.matches(keyPattern)) throw new RuntimeException("Invalid identifier");

		currentElement= inventoryDocument.getElementById(key);
		if (currentElement!=null) {
			System.err.println("TesterSequence.identify(): Found existing element for " + key);
		}
		if (inventoryElement!=null && currentElement==null) {
			System.err.println("TesterSequence.identify(): Creating new <pdmdb> element for " + key);
			// A new record is an empty pdmdb element holding only the ID attribute, appended after
			// all existing ones.
			currentElement= inventoryDocument.createElement("pdmdb");
			try {
				currentElement.setAttribute(attrName, key);
				currentElement.setIdAttribute(attrName, true);
			} catch(DOMException e) {
				System.err.println("TesterSequence.identify(): " + e);
			}
			inventoryElement.appendChild(currentElement);
		}
		return key;
	}

	public void write(String f) {
		try {
			Cbsw.writeDocumentBackup(inventoryDocument, f);
		} catch(Exception e) {
			throw new RuntimeException("Inventory.writeInventory()|" + e);
		}
	}

	public void writeBackup(String f) {
		Cbsw.writeDocumentBackup(inventoryDocument, f);
	}

	public void updateField(String key, String value) {
		// Without a selected element, the update is silently dropped.
		if (currentElement==null) return;

		currentElement.setAttribute(key, value);
	}

	public String getFieldValue(String name) {
		if (currentElement==null) return null;

		// DOM getAttribute gives "" for an absent attribute, so null here means only that no
		// element is selected.
		return currentElement.getAttribute(name);
	}

	public String getFieldValue(Element element, String name) {
		if (element==null) return null;

		return element.getAttribute(name);
	}

	public boolean isCurrentElementNull() {
		return currentElement==null;
	}
}
