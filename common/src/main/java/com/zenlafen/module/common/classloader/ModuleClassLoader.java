package com.zenlafen.module.common.classloader;

import com.zenlafen.core.common.literals.Literals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads module classes parent-first and can define classes whose bytes are stored XOR-masked in
 * the jar.
 */
public class ModuleClassLoader extends URLClassLoader implements Literals
{
	private static final String CLASS_NAME = ModuleClassLoader.class.getName();
	
	private static final int BUFFER_SIZE = 8 * 1024;
	private final static String CLASS_PREFIX = "com.zenlafen."; 
	// package to exclude
	private final static String COMMON_CLASS_PREFIX = "com.zenlafen.core.common.";
	private final static String WCLASS_PREFIX = "com.wezzzr.";

	private boolean m_isEncrypted = false;
	
	public ModuleClassLoader(URL[] urls, ClassLoader parent, boolean isEncrypted)
	{
		super(urls, parent);
		m_isEncrypted = isEncrypted;
	}
	
	/**
	 * Resolves by default, unlike the inherited single-argument method.
	 */
	public Class loadClass(String name) throws ClassNotFoundException
	{
		return loadClass(name, true);
	}
	
	/**
	 * Lookup order is: already loaded, then the parent, then this loader's URLs. A class the
	 * parent can load is never defined here.
	 */
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		Class classInstance = findLoadedClass(name);
		// did not find loaded class
		if (classInstance == null)
		{
			Class parentVersion = null;
			try
			{
				parentVersion = getParent().loadClass(name);
				classInstance = parentVersion;
			}
			// Not in the parent classloader, so now try and find it on our classloader
			catch (ClassNotFoundException | ClassFormatError e)
			{}

			// A ClassFormatError from the parent counts as a miss, so this loader still gets a
			// chance to define the class.
			if (classInstance == null ) 
			{
				// As a last-ditch effort, try and find it from our classloader searching order
				try 
				{
					classInstance = findClass(name);
				}
				// Not there either 
				catch (ClassNotFoundException ignore)
				{
					classInstance = parentVersion;
				}
			}
		}
		
		// did not get loaded class from anywhere
		if (classInstance == null)
		{
			throw new ClassNotFoundException(name);
		}
		
		if (resolve)
		{
			resolveClass(classInstance);
		}

		return classInstance;
	}
	
    protected Class findClass(String name) throws ClassNotFoundException
	{
	    // For example, "a.b.C" becomes "a/b/C.class".
	    String classResource = name.replace(".", "/") + ".class";
	    URL classURL = getResource(classResource);
	    
	    if (classURL == null) 
	    	throw new ClassNotFoundException(name);
	    
	    InputStream inputStream = null;
	    
	    try 
	    {
	    	inputStream = classURL.openStream();
	    	
	    	// "com.wezzzr." classes are unmasked even when m_isEncrypted is false. The flag only
	    	// governs "com.zenlafen." classes outside the common package.
	    	byte[] classBytes = readFully(inputStream);
			
	    	// if we're decrypting and we are not looking for a com.zenlafen.core common class and 
	    	// if class has com.zenlafen prefix, we will decrypt the byte[]
	    	// if class has com.wezzzr prefix, we will decrypt the byte[]
	    	if ((m_isEncrypted && name.startsWith(CLASS_PREFIX) && !name.startsWith(COMMON_CLASS_PREFIX)) || (name.startsWith(WCLASS_PREFIX)))
	    		classBytes = crypt(classBytes);

	        return defineClass(name, classBytes, 0, classBytes.length);
	    } 
	    catch (IOException ioe) 
	    {
	        // I/O failures are reported as a missing class, so loadClass ends by throwing
	        // ClassNotFoundException.
	        throw new ClassNotFoundException(name);
	    } 
	    finally 
	    {
	        if (inputStream != null) 
	        {
	            try 
	            {
	                inputStream.close();
	            } 
	            catch (Exception ignore) 
	            {}
	        }
	    }
	}
	
    private static byte[] readFully(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[BUFFER_SIZE];
        int read = 0;
        
        // Reads to end of stream. The buffer size only bounds each chunk.
        while ((read = inputStream.read(bytes)) > 0) 
        { 
        	baos.write(bytes, 0, read);
        }
        
        return baos.toByteArray();
    }
    
	/**
	 * XOR with one fixed byte is its own inverse, so crypt(crypt(b)) equals b and the same routine
	 * masks and unmasks. Inputs of 8 bytes or fewer come back unchanged.
	 */
	private static byte[] crypt(byte[] data)
	{
		// the first 8 bytes are copied unchanged, the rest is XORed
		byte[] encryptedBytes = new byte[data.length];
		for (int ix = 0; ix < data.length; ix++)
		{
			encryptedBytes[ix] = data[ix];
		}
		for (int ix = 8; ix < encryptedBytes.length; ix++)
		{
			encryptedBytes[ix] ^= 0x5A;
		}
		return encryptedBytes; 
	}
	
}
