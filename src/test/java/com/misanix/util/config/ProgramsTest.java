/*
 * Builds a throwaway data tree of tool products, property tables and a remapping file, then runs
 * the main methods of PropertyTableCleaner, XmlUtils and this class in child JVMs whose working
 * folder is that tree, and checks the log messages they print. folder makes the directory
 * skeleton, toolData fills it, run starts the JVM and returns its merged output, and messages cuts
 * each log line down to its text. TableReMapper is also tested directly, in this JVM.
 */
package com.misanix.util.config;

import static org.junit.Assert.*;

import com.misanix.util.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Runs the two programs as their users do: their main in a JVM of its own, in a temp folder that
 * holds the Windows-style relative paths they read ("u:/trunk/data", with "DATA" linked to it).
 */
public class ProgramsTest
{
    private static File write(File dir, String path, String text) throws Exception
    {
        // Parent folders are created first because the paths run several levels deep; the text is
        // written in the platform default charset.
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static File folder() throws Exception
    {
        File dir = Files.createTempDirectory("prog").toFile();
        // Rejects a temp path holding "main" or "products", words that also appear in the data
        // file names written below.
        assertFalse(dir.getAbsolutePath().contains("main") || dir.getAbsolutePath().contains("products"));
        // Outside Windows "u:" is just a folder name, so the drive-style relative path resolves
        // inside the temp folder.
        new File(dir, "u:/trunk/data").mkdirs();
        // Relative link targets resolve against the link's own folder, so DATA points at
        // u:/trunk/data and U: at u:, letting either spelling reach the same files.
        Files.createSymbolicLink(new File(dir, "u:/trunk/DATA").toPath(), new File("data").toPath());
        Files.createSymbolicLink(new File(dir, "U:").toPath(), new File("u:").toPath());
        return dir;
    }

    /** Runs a main class in its own JVM in the folder; returns what it printed. */
    private static String run(File dir, Class<?> main) throws Exception
    {
        // Reuses the running JDK and class path; the exports open the JDK-internal Xerces DOM and
        // parser packages to the code under test, and UTF-8 fixes the encoding of what it prints.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), main.getName()));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
        // is merged so that log lines sent there are captured too.
        String output = new String(process.getInputStream().readAllBytes());
        // The output serves as the failure message, so a crashed child shows why it failed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** The messages of the log lines in a program's output. */
    private static List<String> messages(String output)
    {
        List<String> messages = new ArrayList<String>();
        for (String line : output.split("\n"))
        {
            // Lines in log4j's basic layout put " - " before the message; lines without it are
            // skipped, and only the first occurrence splits the line.
            int start = line.indexOf(" - ");
            if (start >= 0)
            {
                messages.add(line.substring(start + 3));
            }
        }
        return messages;
    }

    /**
     * Shared tool body: two material segments of length 10 and 5, plus policies, all referenced by
     * id_ref; m_old and l_old are the ids the remapper changes.
     */
    private static final String TUL = "<physical_property>"
            + "<material_segment><length>10</length><material_property id_ref=\"m_old\"/></material_segment>"
            + "<material_segment><length>5</length><material_property id_ref=\"m_soft\"/></material_segment>"
            + "</physical_property><force_feedback_policy id_ref=\"f1\"/><link_policy id_ref=\"l_old\"/>"
            + "<collision_policy id_ref=\"c1\"/><motion_restriction_policy id_ref=\"mr1\"/>";

    private static File toolData() throws Exception
    {
        File dir = folder();
        // p1 is read from raw.xml through p1.xsl, which wraps the raw children into
        // tool/tul/mpobject and copies @type into product_type; p2 is already in that form.
        File data = new File(dir, "u:/trunk/data");
        write(data, "tool/acme_products.xml", "<manufacturer id=\"acme\">"
                + "<product id=\"p1\" path=\"tools/p1\" file_ref=\"raw.xml\" xsl_file=\"p1.xsl\"/>"
                + "<product id=\"p2\" path=\"tools/p2\" file_ref=\"p2.xml\"/></manufacturer>");
        write(data, "tools/p1/raw.xml", "<raw type=\"catheter\">" + TUL + "</raw>");
        write(data, "tools/p1/p1.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/raw\"><tool><product_type><xsl:value-of select=\"@type\"/></product_type>"
                + "<tul><mpobject><xsl:copy-of select=\"*\"/></mpobject></tul></tool></xsl:template></xsl:stylesheet>");
        // p2 swaps m_old for m_soft and l_old for l2, so none of its references get remapped.
        write(data, "tools/p2/p2.xml", "<tool manufacturer_id=\"acme\" product_id=\"p2\"><product_type>wire</product_type>"
                + "<tul><mpobject>" + TUL.replace("m_old", "m_soft").replace("l_old", "l2") + "</mpobject></tul></tool>");
        // The table has no m_old, and m_unused is referenced by no product.
        write(data, "tool/material_property_table.xml", "<material_property_table>"
                + "<material_property id=\"m_new\"><elasticity>7</elasticity></material_property>"
                + "<material_property id=\"m_soft\"><elasticity>3</elasticity></material_property>"
                + "<material_property id=\"m_unused\"><elasticity>1</elasticity></material_property>"
                + "</material_property_table>");
        // p9 is listed here but defined in no manufacturer file.
        write(data, "generic/gen_peri_ang/config/product_set.xml",
                "<product_set><manufacturer id_ref=\"acme\"><product id_ref=\"p1\"/><product id_ref=\"p2\"/>"
                + "<product id_ref=\"p9\"/></manufacturer></product_set>");
        write(data, "generic/gen_peri_common/config/main.xml", "<main><table_remapper>"
                + "<material_property old_id=\"m_old\" new_id=\"m_new\"/><link_policy old_id=\"l_old\" new_id=\"l_new\"/>"
                + "</table_remapper></main>");
        // Empty tables for the other property kinds, so every table the programs open exists.
        for (String table : new String[] { "balloon_properties", "collision_policy", "dimension_property",
                "force_feedback_policy", "friction_policy", "link_policy", "motion_restriction_policy",
                "render_material", "render_properties", "shape_property" })
        {
            write(data, "tool/" + table + "_table.xml", "<table/>");
        }
        return dir;
    }

    @Test
    public void propertyTableCleanerReportsEachProduct() throws Exception
    {
        List<String> messages = messages(run(toolData(), PropertyTableCleaner.class));
        // An index above 0 skips whatever the program logged before the first product.
        int start = messages.indexOf("acme, p1");
        assertTrue(messages.toString(), start > 0);
        // m_old is reported under its new id m_new, while the link policy shows both ids; p9 adds
        // no lines after p2.
        assertEquals(Arrays.asList("acme, p1",
                "\t material (remapped): m_new, 10cm",
                "\t material: m_soft, 5cm, 3dyn/cm",
                "\t ffd_policy: f1",
                "\t link_policy (remapped): l_old -> l_new",
                "\t collision_policy: c1",
                "\t motion_policy: mr1",
                "acme, p2",
                "\t material: m_soft, 10cm, 3dyn/cm",
                "\t material: m_soft, 5cm, 3dyn/cm",
                "\t ffd_policy: f1",
                "\t link_policy: l2",
                "\t collision_policy: c1",
                "\t motion_policy: mr1"), messages.subList(start, messages.size()));
    }

    /** Runs the cleaner's other public calls, for the test below. */
    public static void main(String[] args)
    {
        // BasicConfigurator gives the " - " separated lines that messages parses.
        org.apache.log4j.BasicConfigurator.configure();
        PropertyTableCleaner cleaner = new PropertyTableCleaner();
        cleaner.cleanTables();
        cleaner.listSomething();
    }

    @Test
    public void cleanTablesCountsUsesAndListSomethingNamesProductTypes() throws Exception
    {
        List<String> messages = messages(run(toolData(), ProgramsTest.class));
        // The three lines after the material_property header are its use counts; they are compared
        // as a sorted set because their order is not fixed.
        int start = messages.indexOf("material_property");
        assertTrue(messages.toString(), start > 0);
        // m_soft counts 3, once in p1 and twice in p2; m_new counts p1's remapped segment;
        // m_unused is used nowhere.
        assertEquals("[\tm_new: 1, \tm_soft: 3, \tm_unused: 0]",
                new TreeSet<String>(messages.subList(start + 1, start + 4)).toString());
        assertTrue(messages.contains("material_property with id_ref: m_old"));
        assertTrue(messages.contains("link_policy with id_ref: l_old"));
        // The last two messages are the product types: catheter from p1's XSL and wire from p2.
        List<String> types = messages.subList(messages.size() - 2, messages.size());
        assertEquals("[catheter, wire]", new TreeSet<String>(types).toString());
    }

    @Test
    public void tableReMapperMapsIdsPerTable() throws Exception
    {
        PropertyTableCleaner.TableReMapper remapper = new PropertyTableCleaner.TableReMapper();
        // A root other than table_remapper is refused with false.
        assertFalse(remapper.readXml(XmlUtils.parseString("<other/>")));
        assertTrue(remapper.readXml(XmlUtils.parseString("<table_remapper><link_policy old_id=\"a\" new_id=\"b\"/>"
                + "<link_policy old_id=\"a\" new_id=\"c\"/><shape_property old_id=\"x\"/></table_remapper>")));
        // Of two mappings for the same old id, the later one wins.
        assertEquals("c", remapper.getMappedIdRef("link_policy", "a"));
        assertEquals("z", remapper.getMappedIdRef("link_policy", "z"));
        // An entry with no new_id adds no mapping, so x passes through unchanged, as does an
        // unmapped id such as z, and shape_property is absent from toString.
        assertEquals("x", remapper.getMappedIdRef("shape_property", "x"));
        assertEquals("link_policy: \ta -> c\r\n", remapper.toString());
    }

    @Test
    public void xmlUtilsMainFlattensMppIfIntoItsElse() throws Exception
    {
        File dir = folder();
        // XmlUtils' main reads this fixed lesion file from the data folder.
        write(new File(dir, "u:/trunk/data"), "lesions/peripheral/doe_r_iliac_external.xml",
                "<lesion><a/><mpp:if test=\"x\"><mpp:then><t/></mpp:then><mpp:else><e1/><e2>v</e2></mpp:else>"
                + "</mpp:if><z/></lesion>");
        String all = run(dir, XmlUtils.class);
        // 9 is the length of "</lesion>"; whitespace is dropped so that only the element structure
        // is compared.
        String flat = all.substring(all.indexOf("<lesion>"), all.indexOf("</lesion>") + 9).replaceAll("\\s+", "");
        // The mpp:if is replaced by the children of its mpp:else, and the mpp:then branch is gone.
        assertEquals("<lesion><a/><e1/><e2>v</e2><z/></lesion>", flat);
    }
}
