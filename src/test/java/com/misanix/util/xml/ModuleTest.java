/*
 * Loads an exercise package from XML into a Module, then checks the names, paths and ids of its
 * cases. It also checks that malformed packages are refused.
 */
package com.misanix.util.xml;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;

public class ModuleTest
{
    private static final File DATA = new File("/data");

    @Test
    public void loadsAPackageWithItsCases() throws Exception
    {
        Element root = XmlUtils.parseString("<exercise_package><package name=\"Basics\" dir=\"mods/mod1\" id=\"P1\"/>"
                + "<exercise name=\"Intro\" id=\"3\"><description>first</description></exercise>"
                + "<exercise name=\"Next\" id=\"4\" mainconfig=\"cfg/x_a12_mainconfig.xml\" autotest_ignore=\"TRUE\">"
                + "<description>second</description></exercise></exercise_package>");
        com.misanix.util.xml.Module module = new com.misanix.util.xml.Module();
        assertTrue(module.loadFromXML(DATA, root, null));
        assertEquals("Basics", module.getDisplayName());
        assertEquals("P1", module.getDisplayId());
        assertEquals("mods/mod1", module.getPrefix());
        assertEquals(2, module.getCases().size());

        Case intro = module.getCases().get(0);
        // Without a mainconfig attribute, the file name is built from the last part of dir and the
        // id: mod1 + _a + 3 + _mainconfig.xml. That name is resolved under the data directory and
        // dir, and the display name adds the description and the file name.
        assertEquals("Intro (first, mod1_a3_mainconfig.xml)", intro.getDisplayName());
        assertEquals(new File("/data/mods/mod1/mod1_a3_mainconfig.xml"), intro.getMainConfig());
        assertEquals("mod1", intro.getModuleName());
        assertEquals("3", intro.getModuleCaseId());
        assertEquals("P1", intro.getPackageId());
        assertFalse(intro.isAutotestIgnore());

        Case next = module.getCases().get(1);
        // An explicit mainconfig is resolved against the data directory alone. The case id comes
        // from its file name, 12 from x_a12, not from the id attribute 4.
        assertEquals(new File("/data/cfg/x_a12_mainconfig.xml"), next.getMainConfig());
        assertEquals("12", next.getModuleCaseId());
        assertTrue(next.isAutotestIgnore());
    }

    @Test
    public void refusesDuplicatedIdsWrongRootsAndIncompleteCases() throws Exception
    {
        com.misanix.util.xml.Module module = new com.misanix.util.xml.Module();
        assertFalse(module.loadFromXML(DATA, XmlUtils.parseString("<package name=\"M\" dir=\"m\" id=\"1\">"
                + "<exercise name=\"A\" id=\"7\"><description/></exercise>"
                + "<exercise name=\"B\" id=\"07\"><description/></exercise></package>"), null));
        // Ids 7 and 07 count as the same, so loading fails and only the first case is kept.
        assertEquals(1, module.getCases().size());
        assertFalse(module.loadFromXML(DATA, XmlUtils.parseString("<other/>"), null));
        // An exercise without a description element is refused as well.
        assertFalse(module.loadFromXML(DATA, XmlUtils.parseString("<package name=\"M\" dir=\"m\" id=\"1\">"
                + "<exercise name=\"A\" id=\"7\"/></package>"), null));
    }
}
