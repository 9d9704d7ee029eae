/*
 * Collects product XML documents from a data folder and uses them to report how property-table
 * entries are referenced. getAllProducts loads every product listed in the manufacturer files. It
 * runs an XSLT transform when a product names a stylesheet, and the transformed roots are tagged
 * with manufacturer and product ids. getAllMainFiles gathers main-file roots. cleanTables combines
 * both to count, per table, how often each table id is used. TableReMapper holds old-to-new id
 * mappings read from a table_remapper element, and temp uses it to print the materials and
 * policies of a fixed product set. main sets up console logging and runs temp.
 */
package com.misanix.util.config;

import com.misanix.util.FileUtils;
import com.misanix.util.logging.LoggerFactory;
import com.misanix.util.xml.XmlUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropertyTableCleaner{
	/**
	 * DATA_FOLDER is the root that product paths and the main-file search are resolved against;
	 * TOOL_DIR holds the manufacturer product lists and the *_table.xml files.
	 */
	public final String DATA_FOLDER = "u://trunk//data//";
	public final String TOOL_DIR = DATA_FOLDER + "tool//";
	private static final Logger logger = LoggerFactory.instance().make();
	
	/**
	 * Per-table id remapping: table name maps to a map of old id to new id.
	 */
	public static class TableReMapper
	{
		/**
		 * The outer key is the element name of a table_remapper child, and the inner map holds
		 * that child's old_id to new_id pairs.
		 */
		Map<String, Map<String,String>> m_Remapper;
		
		public TableReMapper(){
			m_Remapper = new HashMap<String,Map<String,String>>();
		}
		
	    /**
	     * Returns false and changes nothing unless the node is table_remapper. For example, a
	     * link_policy child with old_id a and new_id b yields link_policy: {a -> b}.
	     */
	    public boolean readXml(Element xmlNode) {
	        if (!xmlNode.getNodeName().equals("table_remapper"))
	        {
	        	return false;
	        }
	        
	        List<Element> children = XmlUtils.getChildElements( xmlNode, false );
	        Element child;
	        String      tableName;
	        for( Iterator<Element> iterator = children.iterator(); iterator.hasNext(); ) {
	        	child       = iterator.next();
	        	tableName = child.getNodeName();

	        	// When an attribute read throws SAXException, the child is logged and skipped, and
	        	// the remaining children are still processed.
	        	try{
	        		String oldId = XmlUtils.getAttributeString(child, "old_id");
	        		String newId = XmlUtils.getAttributeString(child, "new_id");
	        		addElement(tableName,oldId,newId);
	        	}catch(SAXException e){
	        		logger.error("Error remapping table:" + tableName);
	        	}
	        }

	        return true;
	    }
		
		/**
		 * Creates the inner map on a table's first mapping. A repeated oldId for the same table
		 * overwrites the earlier newId.
		 */
		protected void addElement(String tableName, String oldId, String newId){
			if (m_Remapper.containsKey(tableName)){
				Map<String,String> currentMap = m_Remapper.get(tableName);
				currentMap.put(oldId, newId);	
			}else{
				Map<String,String> map = new HashMap<String, String>();
				map.put(oldId, newId);
				m_Remapper.put(tableName, map);
			}
		}
		
		/**
		 * Falls back to oldId when the table or the id is unknown. Callers can therefore detect a
		 * remapping by comparing the result with the input, as temp does.
		 */
		public String getMappedIdRef(String tableName, String oldId){
			if (!m_Remapper.containsKey(tableName))return oldId;
			Map<String,String> map = m_Remapper.get(tableName);
			if (!map.containsKey(oldId))return oldId;
			return map.get(oldId);
		}
		
		/**
		 * Writes the table name once before its mappings, then one tab-indented old -> new line
		 * each; order follows HashMap iteration and is unspecified.
		 */
		public String toString(){
			String retVal = "";
			for (String str : m_Remapper.keySet())
			{
				retVal += str + ": ";
				Map<String, String> map = m_Remapper.get(str);
				for (String oldId : map.keySet()){
					retVal += ("\t" + oldId + " -> " + map.get(oldId) + "\r\n");
				}
			}
			return retVal;
		}
	}
	
	
	/**
	 * Searches TOOL_DIR for files whose absolute path ends in .xml and contains products. Each
	 * file's root id is the manufacturer id, and each product element found under it is loaded
	 * from DATA_FOLDER plus its path and file_ref.
	 */
	public List<Document> getAllProducts()
	{
		List<Document> all_products = new ArrayList<Document>();
		Document doc;
		
		FileFilter filter = new FileFilter(){
			public boolean accept(File pathname) {
				String name = pathname.getAbsolutePath();
				if (!name.endsWith(".xml")) return false;
				if (!name.contains("products")) return false;
				return true;
			}
		};

		File products[] = FileUtils.getFiles(new File(TOOL_DIR),true, filter);
		
		for (File manufacturer : products)
		{
			String xml_file_name = "";
			String xsl_file_name = "";
			try{
				Element element = XmlUtils.readFromFile(manufacturer).getDocumentElement();
				String manufactuer_id = element.getAttribute("id");
				List<Element> prod = XmlUtils.getChildElements(element, "product", true);

				for (Element product : prod)
				{
					String base_path = DATA_FOLDER;
					// For path a/b and file_ref x.xml the file read is DATA_FOLDER + a/b//x.xml.
					String path = product.getAttribute("path") + "//";
					String file_ref = product.getAttribute("file_ref");
					String product_id = product.getAttribute("id");

					// Only transformed documents get manufacturer_id and product_id on their root,
					// which temp needs to match products; untransformed ones are added as read.
					if (product.hasAttribute("xsl_file"))
					{
						String xsl_ref = product.getAttribute("xsl_file");
						xml_file_name = base_path + path + file_ref;
						xsl_file_name = base_path + path + xsl_ref;
						Element xml_file = XmlUtils.readFromFile(xml_file_name).getDocumentElement();
						Element xsl_file = XmlUtils.readFromFile(xsl_file_name).getDocumentElement();
						doc = XmlUtils.transformXSLT(xml_file, xsl_file);
						Element top_element = doc.getDocumentElement();
						top_element.setAttribute("manufacturer_id", manufactuer_id);
						top_element.setAttribute("product_id", product_id);
						logger.info("Adding: " + product_id);
						all_products.add(doc);
					}
					else
					{
						doc = XmlUtils.readFromFile(new File(base_path + path + file_ref));
						all_products.add(doc);

					}
				}
			}catch (SAXException e){
				// A parse failure abandons the remaining products of that manufacturer file, but
				// documents already added are kept and the next file is still read.
				e.printStackTrace();
			}catch(OutOfMemoryError e){
				// These names are set only on the XSLT branch, so they may be empty or belong to
				// an earlier product.
				logger.error(xml_file_name);
				logger.error(xsl_file_name);
				e.printStackTrace();
			}
		}

		return all_products;
	}
	
	/**
	 * Any file under DATA_FOLDER whose absolute path contains main anywhere, folder names
	 * included, is parsed; files that fail to parse are skipped after printing the trace.
	 */
	public List<Element> getAllMainFiles()
	{
		List<Element> all_main_elements = new ArrayList<Element>(); 
		
		FileFilter main_filter = new FileFilter(){
			public boolean accept(File pathname) {
				String path = pathname.getAbsolutePath();
				if (path.contains("main")) return true;
				return false;
			}
		};
		
		File[] all_main = FileUtils.getFiles(new File(DATA_FOLDER), true, main_filter);

		for (File main : all_main){
			try {
			Element element = XmlUtils.readFromFile(main).getDocumentElement();
			all_main_elements.add(element);
			}catch (SAXException e){
				e.printStackTrace();
			}
		}
		return all_main_elements;
	}
	
	/**
	 * Logs each distinct text of the first product_type element in the product documents once; the
	 * set drops duplicates and gives no order.
	 */
	public void listSomething(){
		List<Document> all_products = getAllProducts();
		Set<String> product_type = new HashSet<String>();
		
		for (Document d : all_products)
		{
			Element e = d.getDocumentElement();
			Element pt = XmlUtils.getFirstElementByTagName(e,"product_type", true, false);
			if (pt != null)
			{
				String s = XmlUtils.getElementValue(pt);
				product_type.add(s);
			}
		}
		
		for (String str : product_type)
		{
			logger.info(str);
		}
	}
	
	/**
	 * For each listed table, reads TOOL_DIR + name + _table.xml, starts every table id at zero,
	 * then counts references from products and from remappers, and logs the counts.
	 */
	public void cleanTables(){
		String[] tables = {
				"balloon_properties",
				"collision_policy",
				"dimension_property",
				"force_feedback_policy",
				"friction_policy",
				"link_policy",
				"material_property",
				"motion_restriction_policy",
				"render_material",
				"render_properties",
				"shape_property"};
		List<Document> all_products = getAllProducts();
		List<Element> all_main_elements = getAllMainFiles();

		for (String table : tables)
		{
			String file_name = TOOL_DIR + table + "_table.xml";
			try{
				Document table_doc = XmlUtils.readFromFile(new File(file_name));
				Element table_element = table_doc.getDocumentElement();

				Map<String,Integer> frequency_map = new HashMap<String,Integer>();

				List<Element> children = XmlUtils.getChildElements(table_element,table,true);
				for (Element child : children)
				{
					// Duplicate ids in a table file collapse into one entry starting at zero.
					frequency_map.put(child.getAttribute("id"), new Integer(0));
				}

				for (Document tool : all_products)
				{
					Element tool_element = tool.getDocumentElement();
					List<Element> properties = XmlUtils.getChildElements(tool_element, table, true);	
					for (Element property : properties)
					{
						String id_ref = property.getAttribute("id_ref");
						// Elements without an id_ref give an empty string and are skipped. Ids not
						// in the table are logged and never added, so the map only holds ids from
						// the table file.
						if (id_ref.length() == 0)continue;
						if (!frequency_map.containsKey(id_ref))
						{
							logger.error(table + " with id_ref: " + id_ref);
							continue;
						}
						Integer occurance = frequency_map.get(id_ref);
						if (occurance == null)
						{
							logger.error("Error in file; ");
							logger.error(XmlUtils.getSerialized(property));
							continue;
						}
						// Example: id steel referenced by two products and one remapper new_id
						// ends at 3. An entry left at 0 is referenced nowhere.
						frequency_map.put(id_ref, ++occurance);
					}
				}

				for (Element main: all_main_elements)
				{
					// Remapper new_id targets count as uses, so ids reached only through a
					// remapping are not reported as zero.
					Element table_remapper = XmlUtils.getFirstElementByTagName(main, "table_remapper", true, false);
					if (table_remapper == null)continue;
					List<Element> remapper_children = XmlUtils.getChildElements(table_remapper, table, true);
					for(Element child : remapper_children)
					{
						String new_id = child.getAttribute("new_id");
						if (!frequency_map.containsKey(new_id))
						{
							logger.error(table + " with id_ref: " + new_id);
							continue;
						}
						Integer occurance = frequency_map.get(new_id);
						if (occurance == null)
						{
							logger.error("Error in file; ");
							logger.error(XmlUtils.getSerialized(child));
							continue;
						}
						frequency_map.put(new_id, ++occurance);		
					}
				}
				
				Set<Map.Entry<String,Integer>> entry_set = frequency_map.entrySet();
				logger.info(table);
				for (Map.Entry<String, Integer> entry : entry_set)
				{
					logger.info("\t" +entry.getKey() + ": " + entry.getValue());
				}

			}catch (SAXException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For each product in a fixed product set, finds the product document whose tagged ids match.
	 * It logs each material segment's length and material, then the four policy ids, with
	 * remappings from one main file applied.
	 */
	private void temp(){
		List<Document> all_products = getAllProducts();
		
		String material_prop_file = "u://trunk//DATA//tool//material_property_table.xml";
		String product_set_str = "u://trunk//DATA//generic//gen_peri_ang//config//product_set.xml";
		String main_file = "u://trunk//DATA//generic//gen_peri_common//config//main.xml";
				
		try{
			Element material_table = XmlUtils.readFromFile(material_prop_file).getDocumentElement();
			TableReMapper remapper = new TableReMapper();
			Document main_doc = XmlUtils.readFromFile(main_file);
			Element table_remapper = XmlUtils.getFirstElementByTagName(main_doc.getDocumentElement(), "table_remapper",true, false);
			// Without a table_remapper the remapper stays empty, so every id prints unchanged.
			if (null != table_remapper){
				remapper.readXml(table_remapper);
			}	
			
			Document product_set_doc = XmlUtils.readFromFile(product_set_str);
			Element product_set_el = product_set_doc.getDocumentElement();
			List<Element> products = XmlUtils.getChildElements(product_set_el,"product",true);
			
			for (Element product : products){
				// The manufacturer id comes from the product element's parent, and both ids are
				// compared against the attributes added in getAllProducts.
				String manufacturer_id = ((Element)product.getParentNode()).getAttribute("id_ref");
				String product_id = product.getAttribute("id_ref");
				Element match = null;
				
				for (Document doc : all_products){
					Element el = doc.getDocumentElement();
					if (manufacturer_id.equals(el.getAttribute("manufacturer_id")) &&
						product_id.equals(el.getAttribute("product_id"))){
						match = el;
						break;
					}
				}
				
				// Products with no matching tagged document are skipped without output.
				if (null == match){
					continue;
				}
				
				logger.info(manufacturer_id + ", " + product_id);
								
				// Walks to the first tul anywhere in the document, then its direct mpobject child,
				// then that child's direct physical_property.
				Element tul = XmlUtils.getFirstElementByTagName(match,"tul", true, false);
				tul = XmlUtils.getFirstElementByTagName(tul, "mpobject", false, false);			
				Element physical_property = XmlUtils.getFirstElementByTagName(tul, "physical_property", false, false);
				
				List<Element> segments = XmlUtils.getChildElements(physical_property, "material_segment", true);
				for (Element segment : segments){
					String legnth = XmlUtils.getElementValue( segment, "length",true );
					
					Element material_property = XmlUtils.getFirstElementByTagName(segment, "material_property",true, false);
					String material_property_id = material_property.getAttribute("id_ref");
					String material_property_new_id = remapper.getMappedIdRef("material_property", material_property_id);
					
					// Elasticity is looked up by the remapped id in the material table but printed
					// only when the id was not remapped.
					XmlUtils.ElementAttrNodeFilter filter = new XmlUtils.ElementAttrNodeFilter("material_property","id",material_property_new_id);
					Element material = XmlUtils.getFirstElement(material_table, filter, true);
					String elasticity = XmlUtils.getElementValue(material,"elasticity",true);
				
					if (material_property_id.equals(material_property_new_id)){
						logger.info("\t material: " + material_property_id + ", " + legnth + "cm" + ", " + elasticity + "dyn/cm");
					}
					else{
						logger.info("\t material (remapped): " + material_property_new_id + ", " + legnth + "cm");
					}
				}
				
				Element ffd_policy = XmlUtils.getFirstElementByTagName(tul, "force_feedback_policy", false, false);
				Element link_policy = XmlUtils.getFirstElementByTagName(tul, "link_policy", false, false);
				Element collision_policy = XmlUtils.getFirstElementByTagName(tul, "collision_policy", false, false);
				Element motion_policy = XmlUtils.getFirstElementByTagName(tul, "motion_restriction_policy", false, false);
				
				String ffd_policy_id = ffd_policy.getAttribute("id_ref");
				String link_policy_id = link_policy.getAttribute("id_ref");
				String collision_policy_id = collision_policy.getAttribute("id_ref");
				String motion_policy_id = motion_policy.getAttribute("id_ref");
				
				// Each policy id is resolved under its own table name, so a mapping registered for
				// one table never affects another.
				String ffd_policy_new_id = remapper.getMappedIdRef("force_feedback_policy", ffd_policy_id);
				String link_policy_new_id = remapper.getMappedIdRef("link_policy", link_policy_id);
				String collision_policy_new_id = remapper.getMappedIdRef("collision_policy", collision_policy_id);
				String motion_policy_new_id = remapper.getMappedIdRef("motion_restriction_policy", motion_policy_id);
				
				if (ffd_policy_id.equals(ffd_policy_new_id)){
					logger.info("\t ffd_policy: " + ffd_policy_id);
				}
				else{
					logger.info("\t ffd_policy (remapped): " + ffd_policy_id + " -> " + ffd_policy_new_id);
				}
				
				if (link_policy_id.equals(link_policy_new_id)){
					logger.info("\t link_policy: " + link_policy_id);
				}
				else{
					logger.info("\t link_policy (remapped): " + link_policy_id + " -> " + link_policy_new_id);
				}
				
				if (collision_policy_id.equals(collision_policy_new_id)){
					logger.info("\t collision_policy: " + collision_policy_id);
				}
				else{
					logger.info("\t collision_policy (remapped): " + collision_policy_id + " -> " + collision_policy_new_id);
				}
				
				if (motion_policy_id.equals(motion_policy_new_id)){
					logger.info("\t motion_policy: " + motion_policy_id);
				}
				else{
					logger.info("\t motion_policy (remapped): " + motion_policy_id + " -> " + motion_policy_new_id);
				}
			}//for
		}catch (SAXException e){
			e.printStackTrace();
		}
	}

	/**
	 * BasicConfigurator sends log output to the console, and the root level ALL lets the info
	 * lines written by temp appear.
	 */
	public static void main(String[] args) {
		
		BasicConfigurator.configure();
		Logger rootLogger = LogManager.getRootLogger();
        rootLogger.setLevel( Level.ALL );
        rootLogger.info( "logging initialized" );
        
		PropertyTableCleaner cleaner = new PropertyTableCleaner();
		cleaner.temp();
	}
}
