package com.misanix.util.xml;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a module inside the package. A module contains the
 * actual content, Cases.
 */
public class Module implements SimpleTableInterface {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private String name; // The name of the module
    private String id;
    private String prefix;
    private Vector<Case> cases = new Vector<Case>(); // The cases belonging to the module

    @Override
    public String getDisplayName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getDisplayId() {
        return id;
    }

    /**
     * Access to list of cases.
     *
     * @return List of cases.
     */
    public Vector<Case> getCases() {
        return cases;
    }

    /**
     * Loads module from a DistributionList XML file.
     *
     * @param dataFolder
     * @param thisRoot
     * @param errorRoot
     *
     * @return true if loading was successful
     *
     * @throws SAXException
     */
    public boolean loadFromDistListXML(File dataFolder, Element thisRoot, Element errorRoot) throws SAXException {
        // The same as loadFromXML.
        return loadFromXML(dataFolder, thisRoot, errorRoot);
    }

    /**
     * Loads elements of this module from a XML file.
     *
     * @param dataFolder
     * @param thisRoot
     * @param errorRoot
     *
     * @return true if loading was successful
     *
     * @throws SAXException
     */
    public boolean loadFromXML(File dataFolder, Element thisRoot, Element errorRoot) throws SAXException {
        // Reloading replaces earlier cases. A false return leaves the cases loaded before the
        // failure in the list.
        cases.clear();
        String r = thisRoot.getNodeName();

        // The top element may be "exercise_package" instead of "package".
        // In that case the module attributes are read from the first "package" element.
        if (!r.equals("package") && !r.equals("exercise_package")) {
            logger.fatal("Expected <package> or <exercise_package> as root element but got <" + thisRoot.getNodeName() + "> instead");
            return false;
        }
        if (r.equals("exercise_package")) {
            // Name, prefix and id come from the first "package" element. The exercises are still
            // searched under the top element.
            Element pkg = XmlUtils.getFirstElementByTagName(thisRoot, "package", true, false);
            name = pkg.getAttribute("name");
            prefix = pkg.getAttribute("dir");
            id = pkg.getAttribute("id");
        } else {
            name = thisRoot.getAttribute("name");
            prefix = thisRoot.getAttribute("dir");
            id = thisRoot.getAttribute("id");
        }
        Element packageNode = thisRoot;

        Set<Integer> s = new HashSet<Integer>(); // for detecting duplicated case ids

        // getElementsByTagName also finds exercise elements nested at any depth.
        NodeList nl = packageNode.getElementsByTagName("exercise");
        for (int i = 0; i < nl.getLength(); i++) {
            Element ce = (Element) nl.item(i);

            Case acase = new Case(id);
            // Only the last path component of dir is used as the prefix of derived mainconfig file
            // names.
            String shortModuleName = new File(prefix).getName();

            if (!acase.loadFromXML(dataFolder, new File(dataFolder, prefix), shortModuleName, ce, errorRoot)) {
                logger.fatal("Could not load " + name + "/" + acase.getMainConfig());
                return false;
            }

            // Case ids must parse as integers, otherwise Integer.valueOf throws
            // NumberFormatException. Comparison is numeric, so "07" and "7" count as duplicates.
            if (s.contains(Integer.valueOf(acase.getId()))) {
                logger.fatal("Package " + name + "'s exercise " + acase.getId() + " is duplicated!");
                return false;
            }
            s.add(Integer.valueOf(acase.getId()));

            cases.add(acase);
        }
        return true;
    }
}
