/*
 * Reads one case element into a Case: its name, id and autotest_ignore flag, a description child
 * that must be found, and the main config file, which defaults to a file in the module folder
 * built from the module id and case id. The display name is then decorated with the description
 * and the config file name, and a module case id is parsed from the configured file name.
 */
package com.misanix.util.xml;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Represents a case inside a Module.
 */
public class Case implements SimpleTableInterface {
    private String displayName;
    private File mainConfig = null;
    private String m_id;
    private String m_moduleCaseId;
    private String m_packageId;
    private boolean m_autotestIgnore = false;

    public Case(String packgageId) {
        m_packageId = packgageId;
    }

    public boolean loadFromXML(File dataFolder, File unibyModuleFolder, String uniByModuleID, Element thisRoot, Element errorRoot) {
        displayName = thisRoot.getAttribute("name");

        m_id = thisRoot.getAttribute("id");
        m_autotestIgnore = thisRoot.getAttribute("autotest_ignore").equalsIgnoreCase("true");
        // DOM getAttribute gives an empty string for an absent attribute, so a missing name or id
        // fails the load.
        if (displayName.isEmpty() || m_id.isEmpty())
            return false;

        Element description = XmlUtils.getFirstElementByTagName(thisRoot, "description", true, true);
        if (description == null)
            return false;

        String mainConfigName = thisRoot.getAttribute("mainconfig");
        // E.g. uniByModuleID "mod" and id "7" with no mainconfig attribute give
        // mod_a7_mainconfig.xml in the module folder.
        mainConfig = mainConfigName.isEmpty() ? new File(unibyModuleFolder, uniByModuleID + "_a" + getId() + "_mainconfig.xml") : new File(dataFolder, mainConfigName);
        displayName += " (" + description.getTextContent() + ", " + mainConfig.getName() + ")";

        // Get the module case id from the "_a<number>_mainconfig" part of the file name
        m_moduleCaseId = m_id;
        // Matched against the mainconfig attribute only, so with the default name m_moduleCaseId
        // stays the id; "x_a12_mainconfig.xml" yields "12".
        Pattern pattern = Pattern.compile("_a[0-9]+_mainconfig");
        Matcher matcher = pattern.matcher(mainConfigName);
        if (matcher.find()) {
            String s = mainConfigName.substring(matcher.start(), matcher.end());
            s = s.replaceAll("_mainconfig", "");
            s = s.replaceAll("_a", "");
            m_moduleCaseId = s;
            if (s.isEmpty())
                return false;
        }

        return true;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDisplayId() {
        return m_id;
    }

    public File getMainConfig() {
        return mainConfig;
    }

    public String getModuleName() {
        return mainConfig.getParentFile().getName();
    }

    public String getId() {
        return m_id;
    }

    public String getModuleCaseId() {
        return m_moduleCaseId;
    }

    public String getPackageId() {
        return m_packageId;
    }

    /**
     * @return the m_autotestIgnore
     */
    public boolean isAutotestIgnore() {
        return m_autotestIgnore;
    }
}
