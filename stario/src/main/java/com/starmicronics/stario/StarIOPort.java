/*
 * Wraps a native printer-port library behind a Java object, and all instances that open the same
 * port name share one native handle. A static initializer loads two native libraries. For each one
 * it tries the system library path, then a copy in a per-user directory, then a copy extracted
 * from the class path. Every method refuses with STAR_ERROR_RUNTIME unless both libraries loaded.
 * The constructor takes a counted share of a UsageCountedPort held in a static list, and dispose
 * hands the share back, closing the native handle when none remain. The I/O and status methods
 * turn negative native results into StarIOPortException, disposing first on STAR_ERROR_NOT_OPEN.
 */
package com.starmicronics.stario;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

public class StarIOPort
{
    /**
     * Set once by the static initializer, and true only when every library in the list loaded by
     * one of the three routes.
     */
    static private boolean			g_nativeLibrariesReadied = false;
    
    static
    {
    	String[] libraries = {"StarIOPort", "StarIOJ"};
    	
    	// Counting successes lets the flag require all libraries rather than some; for example, if
    	// only the first loads, the count is 1 of 2 and the flag stays false.
    	int nativeLibsLoadCount = 0; 
    	
    	for(int i=0 ; i<libraries.length ; i++)
    	{
        	try 
    	    {
    	        //library available on the system library path
        		System.loadLibrary(libraries[i]);
    	        nativeLibsLoadCount++;
    	    } 
    	    catch (Throwable e) 
    	    {
    	        //try the copy in the user's install directory
    	        try
    	        {
	        		// The second attempt uses the absolute path built by getLibraryInstallPath,
	        		// which is where an earlier extraction leaves its copy.
	        		Runtime.getRuntime().load(getLibraryInstallPath(libraries[i]));
	    	        nativeLibsLoadCount++;
    	        }
	            catch (Throwable foo) 
	            {
	    	        //try extracting the library from the class path, then load it
	            	try
	            	{            
	            		// The third attempt extracts and then loads; a failure in either step
	            		// lands in the inner catch, and the loop moves on to the next library.
	            		String pathToInstalledLibrary = installNativeLibrary(libraries[i]);
	            		Runtime.getRuntime().load(pathToInstalledLibrary);
	    	        	nativeLibsLoadCount++; 
	    	        }
		            catch (Throwable foo2) 
		            {
		            	//continue to next library
		            }
	            }
    	    }
			
    	}//for-loop
    	    	
    	if(nativeLibsLoadCount == libraries.length)
    	{
    		g_nativeLibrariesReadied = true;
    	}
    	else
    	{
    		g_nativeLibrariesReadied = false;
    	}
    }

    /**
     * One open native handle per port name, shared by every StarIOPort that opened that name; the
     * share count decides when the handle is closed.
     */
    private static class UsageCountedPort
    {
        String 	m_portName;
        String 	m_portSettings;
        int		m_usageCount;
        int 	m_nativePort;
        boolean m_disposed = false;

        public UsageCountedPort(String portName, String portSettings) throws StarIOPortException
        {
            m_portName = portName;
            m_portSettings = portSettings;
            
            // The port is opened here, and a zero handle means the native open failed. The count
            // starts at zero because the caller takes the first share through useNativePort.
            m_nativePort = StarIOPort.nativeOpenPort(m_portName, m_portSettings);
            if (m_nativePort == 0)
                throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);
            m_usageCount = 0;
        }

        /**
         * Closes the handle if the object is collected without being disposed; dispose does
         * nothing on a second call.
         */
        protected void finalize()
        {
            dispose();
        }

        public int useNativePort() throws StarIOPortException
        {
            if (m_disposed)
                throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);
            ++m_usageCount;
            return m_nativePort;
        }

        public void releaseNativePort() throws StarIOPortException
        {
            if (m_disposed)
                throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);
            // The count never drops below zero. Reaching zero closes the native handle, after
            // which both useNativePort and this method throw STAR_ERROR_NOT_OPEN.
            if (m_usageCount > 0)
                --m_usageCount;
            if (m_usageCount == 0)
                dispose();
        }

        private void dispose()
        {
            // Guards against closing the same handle twice and against closing a zero handle.
            if (!m_disposed && (m_nativePort != 0))
            {    
                nativeClosePort(m_nativePort);
            }
            m_disposed = true;
        }

        public String getPortName()
        {
            return m_portName;
        }

        public String getPortSettings()
        {
            return m_portSettings;
        }

        public boolean inUse()
        {
            return m_usageCount != 0;
        }
    }

    String 	m_portName;
    String 	m_portSettings;
    int 	m_nativePort;
    boolean m_disposed = false;

    /**
     * Static list of shared ports, searched linearly by name and touched only inside blocks
     * synchronized on the class.
     */
    private static Vector sm_usageCountedPorts = new Vector();

    /**
     * The native calls take the integer handle, and the methods below read a negative result as a
     * STAR_ERROR code.
     */
    private static final native int nativeOpenPort(String a_portName, String a_portSettings);
    private static final native int nativeClosePort(int a_port);
    private static final native int nativeReadPort(int a_port, byte[] a_data, int a_capacity);
    private static final native int nativeWritePort(int a_port, byte[] a_data, int a_size);
    private static final native int nativeGetParsedStatus(int a_port, StarPrinterStatus a_starPrinterStatus);
    private static final native int nativeBeginCheckedBlock(int a_port, StarPrinterStatus a_starPrinterStatus);
    private static final native int nativeEndCheckedBlock(int a_port, StarPrinterStatus a_starPrinterStatus);
    private static final native int nativeResetDevice(int a_port);

    /**
     * Returns the shared handle for portName and takes one share of it. Example: two instances
     * opening the same name with the same settings get one handle and a count of 2.
     */
    private static int useNativePort(String portName, String portSettings) throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        UsageCountedPort usageCountedPort;
        
       	synchronized(StarIOPort.class)
       	{
            for (int i = 0; i < sm_usageCountedPorts.size(); ++i)
            {
                usageCountedPort = (UsageCountedPort)sm_usageCountedPorts.elementAt(i);
                // Names are compared by value, so an equal name held in another String shares the
                // open port.
                if (usageCountedPort.getPortName().equals(portName))
                {
                    // Settings are also compared by value; a mismatch on a shared port fails with
                    // STAR_ERROR_DIFF_SETTINGS.
                    if (!usageCountedPort.getPortSettings().equals(portSettings))
                        throw new StarIOPortException(StarIOPortException.STAR_ERROR_DIFF_SETTINGS);
                    return usageCountedPort.useNativePort();
                }
            }
            // No entry matched. If opening throws STAR_ERROR_NOT_OPEN here, nothing is added to
            // the list.
            usageCountedPort = new UsageCountedPort(portName, portSettings);
            sm_usageCountedPorts.add(usageCountedPort);
            return usageCountedPort.useNativePort();
        }
    }

    /**
     * Gives back one share for portName, and an unknown name is ignored. When the count reaches
     * zero the entry is removed, so a later open of that name opens a fresh native handle,
     * possibly with other settings.
     */
    private static void releaseNativePort(String portName) throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        UsageCountedPort usageCountedPort;
        
       	synchronized(StarIOPort.class)
       	{
            for (int i = 0; i < sm_usageCountedPorts.size(); ++i)
            {
                usageCountedPort = (UsageCountedPort)sm_usageCountedPorts.elementAt(i);
                if (usageCountedPort.getPortName().equals(portName))
                {
                    usageCountedPort.releaseNativePort();
                    // After the last release the entry is already disposed. Removing it keeps
                    // useNativePort from finding a closed entry and rejecting later opens with
                    // STAR_ERROR_NOT_OPEN.
                    if (!usageCountedPort.inUse())
                        sm_usageCountedPorts.remove(usageCountedPort);
                    break;
                }
            }
        }
    }
    
    /**
     * The name is kept so that dispose can find the shared entry again.
     */
    public StarIOPort(String portName, String portSettings) throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);

        m_portName = portName;
        m_portSettings = portSettings;
        
        try
        {
            m_nativePort = useNativePort(m_portName, m_portSettings);
        }
        catch (StarIOPortException e)
        {
            // A refused instance holds no share, so its finalizer must release nothing.
            m_disposed = true;
            throw e;
        }
    }

    protected void finalize()
    {
        dispose();
    }

    /**
     * Sends the whole array in one native call and returns the number of bytes that went out,
     * which callers compare with a_data.length. A null array throws NullPointerException at
     * a_data.length.
     */
    public synchronized int writePort(byte[] a_data) throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);
        int bytesWritten = nativeWritePort(m_nativePort, a_data, a_data.length);
        if (bytesWritten < 0)
        {
            // STAR_ERROR_NOT_OPEN means the handle is gone, so this instance gives up its share.
            // Any other negative code leaves the instance open.
            if (bytesWritten == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(bytesWritten);
        }
        return bytesWritten;
    }

    /**
     * Reads into a_data up to its length and returns the count; a result of zero is returned as
     * is, not treated as an error.
     */
    public synchronized int readPort(byte[] a_data) throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);
        int bytesRead = nativeReadPort(m_nativePort, a_data, a_data.length);
        if (bytesRead < 0)
        {
            if (bytesRead == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(bytesRead);
        }
        return bytesRead;
    }

    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);

        // Each call fills a fresh status object, so earlier results are not overwritten.
        StarPrinterStatus starPrinterStatus = new StarPrinterStatus();
        int result = nativeGetParsedStatus(m_nativePort, starPrinterStatus);
        if (result < 0)
        {
            if (result == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(result);
        }
        return starPrinterStatus;
    }

    public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);

        StarPrinterStatus starPrinterStatus = new StarPrinterStatus();
        // Follows the same pattern as retreiveStatus, with the native begin call filling the
        // returned status.
        int result = nativeBeginCheckedBlock(m_nativePort, starPrinterStatus);
        if (result < 0)
        {
            if (result == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(result);
        }
        return starPrinterStatus;
    }
    
    public synchronized StarPrinterStatus endCheckedBlock() throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);

        StarPrinterStatus starPrinterStatus = new StarPrinterStatus();
        // Follows the same pattern as beginCheckedBlock, using the native end call.
        int result = nativeEndCheckedBlock(m_nativePort, starPrinterStatus);
        if (result < 0)
        {
            if (result == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(result);
        }
        return starPrinterStatus;
    }

    public synchronized void resetDevice() throws StarIOPortException
    {
        if (!g_nativeLibrariesReadied)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_RUNTIME);
        
        if (m_disposed)
            throw new StarIOPortException(StarIOPortException.STAR_ERROR_NOT_OPEN);

        // Success returns nothing, and only a negative native result is reported.
        int result = nativeResetDevice(m_nativePort);
        if (result < 0)
        {
            if (result == StarIOPortException.STAR_ERROR_NOT_OPEN)
                dispose();
            throw new StarIOPortException(result);
        }
    }

    /**
     * Releases this instance's share at most once, and later calls only keep m_disposed true.
     * Exceptions from releaseNativePort, such as STAR_ERROR_RUNTIME when the libraries never
     * loaded, are discarded, so finalize and finally blocks get no exception from here.
     */
    public synchronized void dispose()
    {
        if (!m_disposed)
        {
            try
            {
                releaseNativePort(m_portName);
            }
        	catch (Exception e)
        	{
        	}
        }
        m_disposed = true;
    }

	/**
	 * Builds the home directory, then .stario, then the platform file name; for example,
	 * mapLibraryName turns StarIOJ into libStarIOJ.so on Linux.
	 */
	private static final String getLibraryInstallPath( String libName )
	{
		//install name mapping:
		String nativeLibraryFilename = System.mapLibraryName(libName);

		StringBuffer installPath = new StringBuffer(100);
		installPath.append(System.getProperty("user.home"));
		installPath.append("/.stario/");
		installPath.append(nativeLibraryFilename);
		
		return installPath.toString();
	}
    
	
	/**
	 * Copies the library from the natives resource folder into the per-user directory and returns
	 * its path, or an empty string on any failure. A file already at that path is returned without
	 * being compared or copied.
	 */
	private static final String installNativeLibrary( String libName )
	{
		//install name mapping:
		String nativeLibraryFilename = System.mapLibraryName(libName);

		InputStream in = null;
		OutputStream out = null;
		String pathToInstalledLib = "";
        try 
        { 
            ClassLoader starIOPortCL = StarIOPort.class.getClassLoader();
            // getResource returns null when the resource is absent; openStream then throws, and
            // the catch returns an empty path.
            URL url = starIOPortCL.getResource("com/starmicronics/stario/natives/" + nativeLibraryFilename); //IO
            in = url.openStream(); //IO
            byte[] buffer = new byte[1024*10]; 
                 		
        	StringBuffer installToDir = new StringBuffer(100); 
        	installToDir.append(System.getProperty("user.home")).append("/.stario/"); 
        	File installToDirFile = new File(installToDir.toString());  
        	// If the directory cannot be made, the FileOutputStream below throws and the catch
        	// handles it.
        	installToDirFile.mkdirs();  //IO

        	StringBuffer installToFile = new StringBuffer(100); 
        	installToFile.append(installToDir).append(nativeLibraryFilename); 
        	pathToInstalledLib = installToFile.toString(); 
 		   	
            File nativeLibraryInstallFile = new File(pathToInstalledLib); 
            if(nativeLibraryInstallFile.exists()) 
            { 
            	return pathToInstalledLib; 
            } 
            
            //copy
            out = new FileOutputStream(nativeLibraryInstallFile); 		   	 //IO
            int count = 0; 
            // read returns -1 at end of stream, which ends the copy.
            while ((count = in.read(buffer)) > 0) 
            { 
            	out.write(buffer, 0, count); 									 //IO
            } 
        } 
        catch (Exception e) 
        { 
            //installation failed; a partly written copy is removed so a later start copies again
            if(out != null)
            {
                try { out.close(); } catch (Exception e2){}
                new File(pathToInstalledLib).delete();
            }
            // An empty result makes the caller's load fail, so the initializer falls through to
            // the next library.
            pathToInstalledLib = "";
        } 
        finally
        {
            try 
            { 
            	if(in != null) in.close(); 
            } 
            catch (Exception e){} 
            
            try
            { 
            	if(out != null)	 out.close();  																 //IO
            } 
            catch (Exception e){} 
        }
        
        return pathToInstalledLib;
	}
}
