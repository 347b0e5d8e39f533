/*
 * Command-line tool that uploads a module jar to a repository over HTTP. main accepts only the
 * "upload" command with exactly four arguments and otherwise prints usage and exits with -1.
 * upload POSTs the file's bytes to a URL built from host, port, repository path and jar name, then
 * prints the response body.
 */
package com.zenlafen.module.common.util;

import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.nio.common.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ModuleUtil implements Literals
{
	private ModuleUtil() {}
	
	public static void main(String[] args)
	{
		if (args == null || args.length == 0)
		{
			System.out.println("USAGE: ModuleUtil command args");
			System.exit(-1);
		}
		
		if (args[0].equals("upload"))
		{
			if (args.length != 5)
			{
				System.out.println("USAGE: ModuleUtil upload host port repository_path fully_qualified_path_to_module_jar");
				System.exit(-1);
			}
			upload(args[1], args[2], args[3], args[4]);
		}
		else
		{
			System.out.println("USAGE: ModuleUtil command args");
			System.exit(-1);
		}
	}

	public static void upload(String host, String port, String repositoryPath, String jarPath)
	{
		HttpURLConnection connection = null;
		FileInputStream fis = null;
		OutputStream os = null;
		InputStream is = null;
		
		try
		{
			// When the path holds no separator, lastIndexOf returns -1 and +1 makes it 0, so the
			// whole path is used as the name; with "/opt/mods/a.jar" on a '/' system the name is
			// "a.jar".
			String jarSubstring = jarPath.substring(jarPath.lastIndexOf(File.separator)+1);
			System.out.println("jar file["+jarSubstring+"]");
			File jarFile = new File(jarPath);
	
			// A missing path or a directory ends the upload here, before any connection is opened.
			if (!jarFile.exists() || !jarFile.isFile())
			{
				System.out.println("ERROR: invalid jar file["+jarFile.getAbsolutePath()+"]");
				return;
			}
			
			// url = http://host:port/repo/artifact/repository_path/jar_file
			String moduleUrl = new StringBuilder()
				.append("http://")
				.append(host)
				.append(":")
				.append(port)
				.append("/")
				.append("repo").append("/")
				.append("artifact").append("/")
				.append(repositoryPath).append("/")
				.append(jarSubstring)
				.toString();
			
			// repositoryPath and the jar name are placed into the URL exactly as given, with no
			// encoding.
			URL repoUrl = new URL(moduleUrl);
	
			connection = (HttpURLConnection) repoUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", MimeTypes.getContentType("jar"));
			
			fis = new FileInputStream(jarFile);
			os = connection.getOutputStream();
			byte[] bytes = new byte[64000];
			
			long totalBytes = jarFile.length();
			long totalBytesRead = 0;
			int bytesRead = 0;
			
			System.out.println("before "+totalBytes+ " "+totalBytesRead);
			
			// The copy stops once the byte count reaches the file length measured before copying
			// began.
			while (totalBytesRead < totalBytes)
			{
				bytesRead = fis.read(bytes);
				os.write(bytes, 0, bytesRead);
				totalBytesRead += bytesRead;
				System.out.println("wrote["+bytesRead+"] bytes");
			}
			System.out.println("before "+jarFile.getAbsolutePath());
			
			int responseCode = connection.getResponseCode();
			System.out.println("response code["+responseCode+"]");
			
			// Only 200 to 202 count as success. Other codes read the error stream, which may be
			// null, hence the null check. Either body is printed one byte per line as an integer.
			if (responseCode < HttpURLConnection.HTTP_OK || responseCode > HttpURLConnection.HTTP_ACCEPTED)
			{
				is = connection.getErrorStream();
				int ix = 0;
				while (is != null && (ix = is.read()) != -1)
				{
					System.out.println(ix);
				}
			}
			else
			{
				is = connection.getInputStream();
				int ix = 0;
				
				while ((ix = is.read()) != -1)
				{
					System.out.println(ix);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; neither upload nor main reports them to its caller or
			// through the exit code.
			LOGGER.logStackTrace(e);
		}
		finally
		{
			// The connection is disconnected first and the streams closed afterwards, with any
			// exception from these steps ignored.
			try
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (os != null)
				{
					os.close();
				}
				if (is != null)
				{
					is.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception ignore)
			{}
		}
	}
}
