package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** PDMDB test result root class.
 * Commands used for PDMDB operations set fields in a row of an OpenOffice spreadsheet.
 */
public class Inventory {
	Document inventoryDocument;
	Element inventoryElement;
	Element currentElement;
	/**
	 * Header texts by column position. Every column lookup uses indexOf on this list, so the first
	 * of duplicate names wins, and row cells must line up with these positions.
	 */
	ArrayList<String> headerList;

	/**
	 * Set by main and read by the static consumers dtmUpdate and tcmUpdate.
	 */
	static Inventory pdmdbInventory;
	static Inventory moduleInventory;

	/** Import an OpenOffice spread sheet table as <table> DOM subtree in its own Document.
	 * The file is searched for a table element with the table name attribute <i>inventoryName</i>.
	 */
	public Inventory(String inventoryFilename, String inventoryName) {
		try {
			inventoryDocument= Cbsw.loadDocument(inventoryFilename);
			XPath xp= XPathFactory.newInstance().newXPath();
			// table name is passed as XPath variable, not spliced into the expression
			xp.setXPathVariableResolver(v -> inventoryName);
			// Every XPath variable resolves to inventoryName. The trailing /. is a self step and
			// selects the same table.
			String expression= "//table[@name=$name]/.";
			XPathNodes result= xp.evaluateExpression(expression, inventoryDocument, XPathNodes.class);
			if (result!=null && result.size()>=1) {
				inventoryElement= (Element) result.get(0);
			} else {
				throw new RuntimeException("Inventory.Inventory(): Could not locate table through XPath " + expression);
			}
			// expand repeated cells into individual cells
			for (Node n: xp.evaluateExpression(".//table-cell[@number-columns-repeated>1]/.", inventoryElement, XPathNodes.class)) {
				Element e= (Element) n;
				// A cell repeated n times is replaced in place by n plain clones, so a repeat of 3
				// gives three cells and cell positions match header positions. A non-numeric count
				// aborts loading.
				int number= Integer.valueOf(e.getAttribute("table:number-columns-repeated"));
				for (int i=0; i<number; i++) {
					Element c= (Element) e.cloneNode(true);
					c.removeAttribute("table:number-columns-repeated");
					e.getParentNode().insertBefore(c, e);
				}
				e.getParentNode().removeChild(e);
			}
			result= xp.evaluateExpression(".//table-row[1]/table-cell/.", inventoryElement, XPathNodes.class);
			if (result==null) throw new RuntimeException("Inventory.Inventory(): No header row found");
			headerList= new ArrayList<String>();
			for (Node n: result) {
				// XPath string conversion gives "" for a cell without text, so blank headers are
				// stored as empty strings, not null.
				String id= xp.evaluateExpression(".//p/text()", n, String.class);
				headerList.add(id);
			}
		} catch(Exception e) {
			throw new RuntimeException("Inventory.Inventory()|" + e);
		}
	}

	/** Extend the <table-row> elements below the document root by an index field.
	 * The field value extracted from the element with the specified header is used as is after conversion to upper case.
	 * The index field is not added to the header row.
	 * @param headerAttribute select column using this header
	 * @param name use this as attribute name
	 */
	public void doIndex(String headerAttribute, String name) {
		// The index is only logged; getFieldValue looks the column up again.
		int index= headerList.indexOf(headerAttribute);
		System.err.println("Inventory.doIndex(): Index column " + headerAttribute + " found at position " + index);
		// Rows start at 0, so the header row is indexed too, under its own header text, e.g.
		// SERIALNUMBER.
		NodeList rows= inventoryElement.getElementsByTagName("table:table-row");
		for (int i=0; i<rows.getLength(); i++) {
			Element row= (Element) rows.item(i);
			NodeList cn= row.getElementsByTagName("table:table-cell");
			String id= getFieldValue(cn, headerAttribute);
			if (id!=null) {
				// Keys are stored upper case, so identify must be given upper-case keys to find these
				// rows; updateField upper-cases its key.
				row.setAttribute(name, id.toUpperCase());
			} else {
				row.setAttribute(name, "");
			}
			// Marking the attribute as ID is what lets getElementById find the row.
			row.setIdAttribute(name, true);
		}
	}

	/** Find a <table-row> element based upon some key.
	 * The key is used as ID attribute value and found elements are always unique.
	 * @param key the key string, should not be null
	 * @return the element found or null
	 */
	public Element identify(String key) {
		return inventoryDocument.getElementById(key);
	}

	/** Select (an existing or create a new) <table-row> element and set the index field of that row (if there isn't already one).
	 * @param key the key string, should not be null
	 * @return the key value, or null if it does not match the pattern
	 */
	public String identify(String key, String keyPattern, String template, String keyAttribute) {
		// A key that does not match keyPattern selects nothing and leaves currentElement
		// unchanged.
		if (!key.matches(keyPattern)) return null;

		currentElement= inventoryDocument.getElementById(key);
		if (currentElement!=null) {
			System.err.println("Inventory.identify(): Found existing element for " + key);
		}
		if (inventoryElement!=null && currentElement==null) {
			System.err.println("Inventory.identify(): Creating new entry for " + key);
			// use template to create new row
			Element row= inventoryDocument.getElementById(template);
			if (row==null) throw new RuntimeException("Inventory.identify(): Could not find reference element " + template);
			currentElement= (Element)row.cloneNode(true);
			if (currentElement==null) System.err.println("Inventory.identify(): Clone failed");
			try {
				currentElement.setAttribute(keyAttribute, key);
				currentElement.setIdAttribute(keyAttribute, true);
				// Setting the clone's key dropped the template's key from the ID map: mark it again.
				row.setIdAttribute(keyAttribute, true);
			} catch(DOMException e) {
				System.err.println("Inventory.identify(): " + e);
			}
			inventoryElement.insertBefore(currentElement, row);
			// clear the field contents
			NodeList cn= currentElement.getElementsByTagName("table:table-cell");
			if (cn==null) System.err.println("Inventory.identify(): NodeList is null");
			// Only cells under a header column are emptied; any further cells keep the template
			// content.
			for (String s: headerList) {
				if (s==null) continue;
				Element cellElement= (Element) cn.item(headerList.indexOf(s));
				while (cellElement.getFirstChild()!=null) {
					cellElement.removeChild(cellElement.getFirstChild());
				}
			}
		}
		return key;
	}

	/** Write document to disk.
	 * @param f file path
	 */
	public void write(Path f) {
		// Same file write as writeBackup, except that failures are rethrown with this method's
		// message prefix.
		try {
			Cbsw.writeDocumentBackup(inventoryDocument, f.toString());
		} catch(Exception e) {
			throw new RuntimeException("Inventory.writeInventory()|" + e);
		}
	}

	/** Write document to disk, but first rename as backup.
	 *  @param f file path
	 */
	public void writeBackup(Path f) {
		Cbsw.writeDocumentBackup(inventoryDocument, f.toString());
	}

	/** Update a field using a row key, i.e. the field value of the <table-row> element that has the ID value <i>key</i>.
	 * @param key ID value (any case) of the <i>table-row</i> element that this field belongs to; this identifies the row (part device)
	 * @param field value of the <i>field</i>, i.e. column, name
	 * @param value this string is placed into the field
	 */
	public void updateField(String key, String field, String value) {
		// key is looked up upper case, as doIndex stores the keys; a key without a row is skipped.
		// All content of the cell is replaced by one text:p element holding value.
		Element row= identify(key.toUpperCase());
		if (row==null) {
			System.err.println("Inventory.updateField(): No row for " + key);
			return;
		}
		NodeList cn= row.getElementsByTagName("table:table-cell");
		if (cn==null || headerList==null) return;
		Element cellElement= (Element) cn.item(headerList.indexOf(field));
		while (cellElement.getFirstChild()!=null) {
			cellElement.removeChild(cellElement.getFirstChild());
		}
		Node n= inventoryDocument.createElement("text:p");
		n.appendChild(inventoryDocument.createTextNode(value));
		cellElement.appendChild(n);
	}

	/** Update a field using the selected row key (see identify()).
	 * @param columnName value of the <i>field</i>, i.e. column, name
	 * @param value this string is placed into the field
	 */
	public void updateField(String columnName, String value) {
		// Acts on the row last selected by identify.
		NodeList cn= currentElement.getElementsByTagName("table:table-cell");
		if (cn==null || headerList==null) return;
		Element cellElement= (Element) cn.item(headerList.indexOf(columnName));
		while (cellElement.getFirstChild()!=null) {
			cellElement.removeChild(cellElement.getFirstChild());
		}
		Node n= inventoryDocument.createElement("text:p");
		n.appendChild(inventoryDocument.createTextNode(value));
		cellElement.appendChild(n);
	}

	/** Get field value of the selected current table row.
	 * @param headerName the value of the header cell in the column
	 * @return if a single paragraph element exists in the cell with a child text node, the data of that node (string)
	 */
	public String getFieldValue(String headerName) {
		return getFieldValue(currentElement.getElementsByTagName("table:table-cell"), headerName);
	}

	/** Get string value of a table cell, if present.
	 * <p>Extract the node's text if further checks indicate that a <text:p> element with some text node is present, otherwise return null.
	 * @param cn NodeList of <table:table-cell> elements in a <table:table-row>
	 * @param headerName the value of the header cell in the column
	 * @return if a single paragraph element exists in the cell with a child text node, the data of that node (string)
	 */
	public String getFieldValue(NodeList cn, String headerName) {
		if (cn==null || headerList==null) return null;
		Element cellElement= (Element) cn.item(headerList.indexOf(headerName));
		NodeList nl= cellElement.getElementsByTagName("text:p");
		// All text:p descendants of the cell are counted, so a cell with two paragraphs reads as
		// null.
		if (nl.getLength()!=1) return null; // should be just one paragraph
		Node n= nl.item(0).getFirstChild();
		// Only a leading text node counts; an empty paragraph or one that starts with an element
		// yields null.
		if (n!=null && n.getNodeType()==Node.TEXT_NODE) {
			return ((Text)n).getData();
		}
		return null;
	}

	public boolean isCurrentElementNull() {
		return currentElement==null;
	}

	/** Call the consumer for each <i>table-row</i> in an <i>Inventory</i> element.
	 * Skip the first <i>table-row</i>, which holds the header content.
	 * @param consumer Consumer method will be called, it must extract the cells it wants from the NodeList
	 */
	public void forEach(Consumer<? super NodeList> consumer) {
		NodeList rows= inventoryElement.getElementsByTagName("table:table-row");
		for (int i=1; i<rows.getLength(); i++) {
			Element row= (Element) rows.item(i);
			NodeList cn= row.getElementsByTagName("table:table-cell");
			consumer.accept(cn);
		}
	}

	public static Consumer<NodeList> dtmUpdate= (NodeList nl) -> {
		String location= pdmdbInventory.getFieldValue(nl, "location");
		// Reads dtm0, dtm1 and dtm2 in order and stops at the first empty one. Each value is
		// matched upper case against the serialNumber keys of the module inventory.
		for (int i=0; i< 3; i++) {
			String dtm= pdmdbInventory.getFieldValue(nl, "dtm" + i);
			if (dtm==null) break;
			System.err.println("Updating location of " + dtm + " to " + location);
			moduleInventory.updateField(dtm, "location", location);
		}
	};

	public static Consumer<NodeList> tcmUpdate= (NodeList nl) -> {
		String location= pdmdbInventory.getFieldValue(nl, "location");
		String tcm= pdmdbInventory.getFieldValue(nl, "tcm");
		// PDMDB rows without a tcm value are skipped.
		if (tcm==null) return;
		System.err.println("Updating location of " + tcm + " to " + location);
		moduleInventory.updateField(tcm, "location", location);
	};

	/** Main application.
	 * @param args [0]: PDMDB inventory filename, [1]: PDMDB table name, [2]: module inventory filename, [3]: module table name (TCM or DTM)
	 */
	public static void main(String[] args) {
		try {
			Path p= Path.of(args[0]).toAbsolutePath();
			System.err.println("Loading " + p);
			pdmdbInventory= new Inventory(p.toString(), args[1]);
			p= Path.of(args[2]).toAbsolutePath();
			System.err.println("Loading " + p);
			moduleInventory= new Inventory(p.toString(), args[3]);
			// Module rows are keyed by serial number before the PDMDB rows are walked, so that
			// updateField can find them.
			moduleInventory.doIndex("serialNumber", "moduleIndex");
			// Any table name other than TCM or DTM skips the update but still saves the file.
			if (args[3].equals("TCM")) pdmdbInventory.forEach(tcmUpdate);
			if (args[3].equals("DTM")) pdmdbInventory.forEach(dtmUpdate);
			// p now holds the module inventory path; the PDMDB inventory is only read.
			System.err.println("Saving " + p.toString());
			moduleInventory.writeBackup(p);
		} catch(Exception e) {
			throw new RuntimeException("Inventory.main(): " + e);
		}
	}
}
