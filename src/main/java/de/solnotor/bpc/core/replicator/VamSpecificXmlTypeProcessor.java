/*
 * Rewrites a row's document in place: each SQLXML column whose document value is still a string is
 * parsed and replaced by nested maps, unless the index maps that field as text or keyword. The
 * index's field types are fetched at most once per call, and only when such a column is found.
 * Parse failures surface as IOException naming the field, which stops the remaining columns.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * For VAM tables: the XML columns become objects in the document (an element's children by name,
 * repeated ones as a list, a leaf as its text), unless the index maps the field as text or keyword.
 */
public class VamSpecificXmlTypeProcessor {

    private final OpenSearchService oss;
    private final String index;
    private final DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter;

    public VamSpecificXmlTypeProcessor(OpenSearchService oss, String index, DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter) {
        this.oss = oss;
        this.index = index;
        this.fieldNamesConverter = fieldNamesConverter;
    }

    public void process(ResultSet resultSet, Map<String, Object> document) throws SQLException, IOException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        // Fetched lazily, so rows without XML string values never ask the index for its mapping.
        Map<String, String> fieldTypes = null;
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            String fieldName = fieldNamesConverter.getFieldName(metaData, column);
            // Skips non-XML columns and XML values that are null or no longer strings.
            if (metaData.getColumnType(column) != Types.SQLXML || !(document.get(fieldName) instanceof String)) {
                continue;
            }
            if (fieldTypes == null) {
                fieldTypes = oss.getFieldsTypeMapping(index);
            }
            // An unmapped field has a null type and is converted too, so only an explicit text or
            // keyword mapping keeps the raw XML string.
            if (!"text".equals(fieldTypes.get(fieldName)) && !"keyword".equals(fieldTypes.get(fieldName))) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // A new factory with default settings per value; the whole string is parsed
                    // and only its root element is kept.
                    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader((String) document.get(fieldName)))).getDocumentElement();
                    // The root's tag becomes the single key, e.g. <a><b>1</b></a> gives {a={b=1}}.
                    document.put(fieldName, Map.of(root.getTagName(), toValue(root)));
                } catch (ParserConfigurationException | SAXException ex) {
                    // Parser setup errors and malformed XML both become IOException.
                    throw new IOException("The XML of the column " + fieldName + " cannot be read.", ex);
                }
            }
        }
    }

    /**
     * Converts an element recursively, visiting child elements in document order; attributes,
     * comments and other non-element nodes are dropped.
     */
    private static Object toValue(Element element) {
        Map<String, Object> children = new LinkedHashMap<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) nodes.item(i);
                Object value = toValue(child);
                Object existing = children.get(child.getTagName());
                // A first occurrence is stored as is; repeats turn it into a list, e.g.
                // <r><x>1</x><x>2</x><x>3</x></r> gives {x=[1, 2, 3]}.
                if (existing == null) {
                    children.put(child.getTagName(), value);
                } else {
                    // toValue only returns maps or text, so a List here was built by this loop;
                    // the first value is copied into a mutable ArrayList so repeats can be
                    // appended.
                    List<Object> list = existing instanceof List ? (List<Object>) existing : new ArrayList<>(List.of(existing));
                    list.add(value);
                    children.put(child.getTagName(), list);
                }
            }
        }
        // Without child elements the element's text is the value, "" for an empty element; text
        // beside child elements is dropped.
        return children.isEmpty() ? element.getTextContent() : children;
    }
}
