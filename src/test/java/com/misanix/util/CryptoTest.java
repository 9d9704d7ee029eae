/*
 * Round-trips bytes, files and folders through the Crypto singleton. Input that is missing or
 * cannot be decrypted must give false or an empty string, never an exception. JUnit's
 * TemporaryFolder rule gives each test a fresh folder and removes it afterwards.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bytesRoundTrip()
    {
        byte[] plain = "sixteen bytes!!! and more".getBytes();
        byte[] secret = Crypto.instance().encrypt(plain);
        // copyOf cuts or pads the cipher text to the plain text's length, so the first bytes of
        // both can be compared; they must differ, and decrypting must restore the input exactly.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(secret, plain.length)));
        assertArrayEquals(plain, Crypto.instance().decrypt(secret));
    }

    @Test
    public void fileAndFolderRoundTrip() throws Exception
    {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.xml").toPath(), "<a/>".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "skip".getBytes());
        // After the call a.xml.enc exists, while b.txt gets no .enc copy.
        Crypto.instance().encryptFolder(dir.getPath(), false);
        File enc = new File(dir, "a.xml.enc");
        assertTrue(enc.exists());
        assertFalse(new File(dir, "b.txt.enc").exists());
        assertEquals("<a/>", Crypto.instance().decryptFile(enc));

        // decryptFolder writes a.xml back from a.xml.enc, with the original content.
        Crypto.instance().decryptFolder(dir.getPath());
        assertEquals("<a/>", new String(Files.readAllBytes(new File(dir, "a.xml").toPath())));

        File out = new File(dir, "single.xml");
        assertTrue(Crypto.instance().decryptFile(enc.getPath(), out.getPath()));
        assertEquals("<a/>", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void missingInputFileGivesFalse()
    {
        String missing = new File(tmp.getRoot(), "none.xml").getPath();
        assertFalse(Crypto.instance().encryptFile(missing, missing + ".enc", false));
        assertFalse(Crypto.instance().decryptFile(missing, missing + ".xml"));
        // The File form returns an empty string instead of throwing.
        assertEquals("", Crypto.instance().decryptFile(new File(missing)));
    }

    @Test
    public void fileThatDoesNotDecryptGivesFalse() throws Exception
    {
        File bad = tmp.newFile("bad.enc");
        // Sixteen zero bytes are not accepted as cipher text, so both forms of decryptFile must
        // report failure.
        Files.write(bad.toPath(), new byte[16]);
        assertFalse(Crypto.instance().decryptFile(bad.getPath(), bad.getPath() + ".xml"));
        assertEquals("", Crypto.instance().decryptFile(bad));
    }
}
