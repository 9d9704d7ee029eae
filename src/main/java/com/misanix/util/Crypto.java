/*
 * Provides a process-wide AES cipher with a default key and uses it to encrypt or decrypt byte
 * arrays, single files and folders of XML/XSL files. instance() creates the single object lazily
 * under a static lock, and encrypt and decrypt take the same lock, so only one cipher call runs at
 * a time. The file methods read the whole input at once, pass it through the singleton rather than
 * the receiving object, and write the result under a derived name. Failures are logged and
 * reported as null, false or an empty string rather than thrown.
 */
package com.misanix.util;

import com.misanix.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class Crypto {
    /**
	 * The logger.
	 */
    private static final Logger logger = LoggerFactory.instance().make();
	/**
	 * Created on the first instance() call, under m_VistSecurityLock.
	 */
	private static Crypto m_this = null;
	/**
	 * Shared monitor for singleton creation and for every encrypt/decrypt call.
	 */
	private static Object m_VistSecurityLock = null;
	static { m_VistSecurityLock = new Object();}
	/**
	 * Replaced by initKey and read by every cipher call.
	 */
	private SecretKeySpec m_secretKey;
	private Crypto()
	{
	    byte[] key = new byte[]{
	            'K','E','Y','-','P','L','A','C',
	            'E','H','O','L','D','E','R','!',
	    };
	    initKey(key);
	}
    public static Crypto instance()
	{
    	// Checking and assigning under the lock keeps two first callers from building two objects.
    	synchronized(m_VistSecurityLock)
    	{
    		if (m_this == null)
    		{
    			m_this = new Crypto();
    		}
    	}
    	return m_this;
	}
	public void initKey( byte[] key )
	{
	    // AES accepts only 16, 24 or 32 byte keys; a key of another length is not rejected here
	    // but fails at cipher init, where encrypt and decrypt log InvalidKeyException and return
	    // null.
	    m_secretKey = new SecretKeySpec(key, "AES");
	}
	public byte[] encrypt( byte[] bytes ) {
        synchronized(m_VistSecurityLock)
        {            
            // A fresh Cipher is made on each call, and "AES" alone leaves mode and padding to the
            // provider default, so decrypt must use the same provider settings to reverse it.
            try {
                // Create the cipher 
                Cipher ecipher = Cipher.getInstance("AES");
                // Initialize the cipher
                ecipher.init(Cipher.ENCRYPT_MODE, m_secretKey);
                
                return ecipher.doFinal( bytes );
            } catch (BadPaddingException e) {
                logger.error( "Bad Padding", e );
            } catch (IllegalBlockSizeException e) {
                logger.error( "Illegal Block Size", e );
            } catch (InvalidKeyException e) {
                logger.error( "Invalid Key", e );
            } catch (NoSuchAlgorithmException e) {
                logger.error( "Missing algorithm", e );
            } catch (NoSuchPaddingException e) {
                logger.error( "No Padding", e );
            }
            
            // Reached only after a logged exception, so null always means failure.
            return null;
        }
	}
	public byte[] decrypt( byte[] bytes ) {
	    synchronized(m_VistSecurityLock)
	    {            
            try {
                
                // Create the cipher 
                Cipher ecipher = Cipher.getInstance("AES");
                // Initialize the cipher
                ecipher.init(Cipher.DECRYPT_MODE, m_secretKey);
                
                // Input whose length is not a whole number of blocks, or whose padding does not
                // check out, ends in the IllegalBlockSize or BadPadding branch and returns null.
                return ecipher.doFinal( bytes );
    
            } catch (BadPaddingException e) {
                logger.error( "Bad Padding", e );
            } catch (IllegalBlockSizeException e) {
                logger.error( "Illegal Block Size", e );
            } catch (InvalidKeyException e) { 
                logger.error( "Invalid Key", e );
            } catch (NoSuchAlgorithmException e) {
                logger.error( "Missing algorithm", e );
            } catch (NoSuchPaddingException e) {
                logger.error( "No Padding", e );
            }
            return null;
	    }
	}
    public void encryptFolder( String directory, boolean deleteOnExit )
    {
        File dir = new File(directory);        
        // Only names ending in .xml or .xsl match, so existing .enc files are not encrypted again.
        String[] xmlFiles = dir.list( new FilenameFilter() { public boolean accept(File dir, String name) { return name.endsWith(".xml") || name.endsWith(".xsl") ; } } );   
                                     
        for( int i = 0; i < xmlFiles.length; i++ )
        {                
            // Each output is the input path with .enc appended, so a.xml becomes a.xml.enc in the
            // same folder.
            String xmlFile = directory + "//" + xmlFiles[i];
            String encFile = directory + "//" + xmlFiles[i] + ".enc";
        
            if( encryptFile( xmlFile, encFile, deleteOnExit ) == false )
            {
                logger.error( "Could not encrypt file: " + xmlFile );
            }
            else
            {
                logger.info( "Successfully encrypted file: " + xmlFile );
            }
        }	        
    }

    public void decryptFolder( String directory )
    {
        File dir = new File(directory);
        String[] xmlFiles = dir.list( new FilenameFilter() { public boolean accept(File dir, String name) { return name.endsWith(".enc") ; } } );                
                                     
        for( int i = 0; i < xmlFiles.length; i++ )
        {                
            // The output name drops the trailing .enc, so a.xml.enc decrypts back to a.xml,
            // overwriting any file of that name.
            if( decryptFile( directory + "//" + xmlFiles[i], directory + "//" + xmlFiles[i].substring( 0, xmlFiles[i].length() - ".enc".length() ) ) == false )
            {
                logger.error( "Could not decrypt file: " + xmlFiles[i] );
            }
        }
    }
    	
	public boolean encryptFile( String inputFileName, String outputFile, boolean deleteOnExit )
    {
        boolean ok = true;
        
        try {
            FileInputStream in = new FileInputStream( inputFileName );
            
            // available() is taken as the whole file size, and the file is read with a single read
            // call.
            int size = in.available();
            
            byte[] buffer = new byte[size];
        
            in.read( buffer );
            
            // Uses the singleton rather than this object, so the singleton's key applies.
            byte[] encrypted = Crypto.instance().encrypt(buffer);
        		        	
        	FileOutputStream out = new FileOutputStream( outputFile );
        	
        	out.write(encrypted);
        	
        	out.flush();
        	out.close();
        	
        	in.close();

            // ok is still true here; deleteOnExit removes the plain input only when the JVM exits
            // normally, after the .enc copy has been written.
            if( ok && deleteOnExit ) 
            {
                File file = new File( inputFileName );
                file.deleteOnExit();
            }                                

        } catch (FileNotFoundException e) {
            logger.error( "Can't finde file: " + inputFileName, e );
            ok = false;
        
        } catch (IOException e) {
            logger.error( "Faild to encrypte file: " + inputFileName, e );
            ok = false;
        }                               
        return ok;	        
    }
    	
    public boolean decryptFile( String inputFile, String outputFile )
    {
        boolean ok = true;
        
        try {
            
            FileInputStream in = new FileInputStream( inputFile );
            int size = in.available();
            
            // An empty file counts as failure and no output file is created.
            if( size == 0 )
            {
                in.close();
                return false;
            }
            
            byte[] buffer = new byte[size];        
            in.read( buffer );
            
            byte[] decrypted = Crypto.instance().decrypt(buffer);
            // A null result means decrypt already logged an error; returning before the
            // FileOutputStream opens leaves any existing output file untouched.
            if( decrypted == null )
            {
                in.close();
                return false;
            }
        				            
            FileOutputStream out = new FileOutputStream( outputFile );
        	out.write(decrypted);
        	out.flush();
        	
        	out.close();
            in.close();

        } catch (FileNotFoundException e) {
            logger.error( "Can't find file: " + inputFile, e );
            ok = false;
        
        } catch (IOException e) {            
            logger.error( "Failed to decrypt file: " + inputFile, e );            
            ok = false;
        }                
    	
        return ok;
    }

    public String decryptFile( File inputFile )
    {    
        try {
            
            FileInputStream in = new FileInputStream( inputFile );
            int size = in.available();
            
            if( size == 0 )
            {
                in.close();
                return "";
            }
            
            byte[] buffer = new byte[size];        
            in.read( buffer );
            
            byte[] decrypted = Crypto.instance().decrypt(buffer);
            
            in.close();
            
            // Bytes become text with the platform default charset; a failed decryption gives an
            // empty string, the same as an empty file.
            return decrypted == null ? "" : new String(decrypted);
            
        } catch (FileNotFoundException e) {
            logger.error( "Can't finde file: " + inputFile, e );            
        
        } catch (IOException e) {
            logger.error( "Faild to decrypte file: " + inputFile, e );            
        }                        	
        return "";
    }

}
