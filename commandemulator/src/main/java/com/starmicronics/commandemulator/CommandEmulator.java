/*
 * Wraps a native print-command emulator reached through JNI. When the class loads, a static
 * initializer copies bundled native libraries from the classpath into a per-user directory under
 * the home folder, rewrites only files whose bytes differ from the bundled copy, and loads them;
 * the outcome is kept in a readiness flag. Each constructor checks that flag, registers a shutdown
 * hook and obtains a native handle, either from a configuration file path or from typed
 * configuration bytes. emulate passes byte chunks to that handle, and dispose releases the handle
 * once. main pipes standard input through an instance to standard output.
 */
package com.starmicronics.commandemulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every public instance method is synchronized on the instance, so dispose cannot release the
 * native handle while emulate is using it.
 */
public class CommandEmulator {

	//=========================================================================
	// Public constants.
	//=========================================================================

	public static final String TYPE_BINARY_CONFIGURATION_SET =
	    "BinaryConfigurationSet";

	/**
	 * Passed by main together with DEFAULT_CONFIG; both type and data reach native code as
	 * platform-default-charset bytes.
	 */
	public static final String TYPE_XML_CONFIGURATION_SET =
	    "XMLConfigurationSet";

	/**
	 * Used by main when no configuration file path is given; the plugin names it sets
	 * (StarLineModeSE, StarTSPTC) appear in the library lists the static initializer installs.
	 */
	public static final String DEFAULT_CONFIG =
	    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
	  + "<configuration>"
	  + "  <CommandEmulator>"
	  + "    <setting name=\"Source Emulator Plugin Path\" type=\"string\">"
	  + "StarLineModeSE"
	  + "</setting>"
	  + "    <setting name=\"Target Converter Plugin Path\" type=\"string\">"
	  + "StarTSPTC"
	  + "</setting>"
	  + "  </CommandEmulator>"
	  + ""
	  + "  <StarLineModeSE>"
	  + "    <Defaults>"
	  + "      <setting name=\"Max Printable Width\" type=\"string\">"
	  + "72mm"
	  + "</setting>"
	  + "    </Defaults>"
	  + "  </StarLineModeSE>"
	  + ""
	  + "  <StarTSPTC>"
	  + "    <setting name=\"Model\" type=\"string\">"
	  + "TSP100"
	  + "</setting>"
	  + "    <setting name=\"Paper Width\" type=\"string\">"
	  + "76mm"
	  + "</setting>"
	  + "  </StarTSPTC>"
	  + "</configuration>";

	//=========================================================================
	// Private class-level variables.
	//=========================================================================

	private static boolean s_classServicesReadied = false;

	/**
	 * Assigned after the try/catch so it is set even when installation fails; a static final must
	 * be assigned exactly once outside the try.
	 */
	private static final String s_pluginDirPath;

	//=========================================================================
	// Private member variables.
	//=========================================================================

	private long m_commandEmulator;

	//=========================================================================
	// Constructors & destructor.
	//=========================================================================

	static {
		// Any exception here leaves s_classServicesReadied false, and both constructors then
		// refuse to build an instance.
		try {
		    String pluginDirPath =
		        System.getProperty("user.home") + "/.commandemulator/";

			String[] supportingLibraries;
			// The check is a substring match on os.name; the Windows list also carries
			// xerces-c_2_7.
			String   osname = System.getProperty("os.name");
			if (osname.indexOf("Windows") >= 0) {
				// On Windows, Runtime.load runs in array order, so xerces-c_2_7 is loaded first
				// and AddImageGAF last.
				supportingLibraries = new String[] {
					"xerces-c_2_7",
					"Configuration",
					"CommandEmulator",
					"TargetAction",
					"GenericAction",
					"StarLineModeSE",
					"StarTSPTC",
					"CropGAF",
					"MergeGAF",
					"WallMountGAF",
					"CmdSubPP",
					"AddImageGAF"
				};
			}
			else {//non-Windows
				supportingLibraries = new String[] {
					"Configuration",
					"CommandEmulator",
					"TargetAction",
					"GenericAction",
					"StarLineModeSE",
					"StarTSPTC",
					"CropGAF",
					"MergeGAF",
					"WallMountGAF",
					"CmdSubPP",
					"AddImageGAF"
				};
			}
			// Install the supporting libraries automatically,
			// and load them on Windows
			
			for (int i = 0; i < supportingLibraries.length; ++i) {
			    // mapLibraryName adds the platform prefix and suffix, e.g. "Configuration" becomes
			    // "Configuration.dll" on Windows or "libConfiguration.so" on Linux.
			    final String file =
			        System.mapLibraryName(supportingLibraries[i]);

			    // A missing or differing installed file is overwritten from the bundled resource;
			    // an identical one is left untouched.
			    if (!isInstalledResourceBinarySame(
			             pluginDirPath + file,
			             "com/starmicronics/commandemulator/resources/" + file)) {
		        	installResource(
		        	    pluginDirPath + file,
		        	    "com/starmicronics/commandemulator/resources/" + file);
			    }
			    
			    // On other systems the supporting libraries are only copied here, not loaded.
			    if(osname.indexOf("Windows") >= 0 ){
			        Runtime.getRuntime().load(pluginDirPath + file);
			    }
			}
			
			// Install and load the JNI library automatically.
			String[] jni = {
			    "CommandEmulatorJ"
			};
			
			for (int i = 0; i < jni.length; ++i) {
				final String file = System.mapLibraryName(jni[i]);

			    if (!isInstalledResourceBinarySame(
			             pluginDirPath + file,
			             "com/starmicronics/commandemulator/resources/" + file)) {

			        installResource(
				        pluginDirPath + file,
			            "com/starmicronics/commandemulator/resources/" + file);
			    }
			    
			    // The JNI library is loaded on every platform, and the native methods below need
			    // it.
			    Runtime.getRuntime().load(pluginDirPath + file);

			}

			// Reached only when every library was installed and every required load succeeded.
			s_classServicesReadied = true;
		}
		catch (Exception e) {
			// The exception is not rethrown, so the class still loads and the failure surfaces
			// later in the constructors.
			e.printStackTrace();
			s_classServicesReadied = false;
		}

	    s_pluginDirPath =
        	System.getProperty("user.home") + "/.commandemulator/";
	}

	/**
	 * Constructs an instance.
	 *
	 * @param configDataType type of input data.
	 *        <ul>
	 *        <li> BinaryConfigurationSet </li>
	 *        <li> XMLConfigurationSet </li>
	 *        </ul>
	 * @param configData the configuration data.
	 * @exception Exception failure initializing this instance.
	 * @exception NullPointerException a null argument is specified.
	 *
	 **/
	public CommandEmulator(final String configDataType, final byte[] configData
	                      )
	throws Exception {

		if (!s_classServicesReadied) {
		    throw new Exception("The required native libraries "
		                      + " & class services are not available."
		                       );
		}
		if (configDataType == null || configData == null) {
			throw new NullPointerException("The 'configDataType' and"
		                            + " 'configData' parameters must not be null"
			                              );
		}

		// The hook holds a reference to this instance, so the instance stays reachable until JVM
		// shutdown; dispose tolerates the hook running after an explicit dispose.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				dispose();
			}
		});

		// Both strings become bytes in the platform default charset before crossing into native
		// code.
		m_commandEmulator = native_CommandEmulator_create(
		                        configDataType.getBytes(),
		                        configData,
		                        s_pluginDirPath.getBytes());
	}

	/**
	 * Constructs an instance.
	 *
	 * @param filePath configuration file path.
	 * @exception Exception failure initializing this instance.
	 * @exception NullPointerException a null argument is specified.
	 *
	 **/
	public CommandEmulator(final String filePath) throws Exception {

		if (!s_classServicesReadied) {
		    throw new Exception("The required native libraries "
		                      + "& class services are not available."
		                       );
		}
		if (filePath == null) {
			throw new NullPointerException("The 'filePath' parameter must not "
			                             + "be null"
			                              );
		}

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				dispose();
			}
		});

		// Same pattern as the other constructor, but native code receives only the file path and
		// plugin directory.
		m_commandEmulator = native_CommandEmulator_create(filePath.getBytes(),
		                                                  s_pluginDirPath.getBytes()
		                                                 );
	}

	/**
	 * Destroys this instance.
	 *
	 **/
	public synchronized void dispose() {
		// Zero marks "no handle"; resetting to zero makes later calls from the hook, finalize or
		// user code no-ops.
		if (m_commandEmulator != 0) {
			native_CommandEmulator_destroy(m_commandEmulator);
			m_commandEmulator = 0;
		}
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	//=========================================================================
	// Public methods.
	//=========================================================================

	/**
	 * Receive emulator commands and then return command-sequence data or null.
	 *
	 * @param data source data to be emulated.
	 * @param dataByte number of bytes of data to emulate.
	 * @return if is completed command-sequence data, return it.
	 * @exception Exception failure while executing this method.
	 * @exception NullPointerException a null argument is specified.
	 *
	 **/
	public synchronized byte[] emulate(final byte[] data, final int dataByte)
	throws Exception {

		// A disposed instance has a zero handle and cannot emulate.
		if (m_commandEmulator == 0) {
			throw new Exception("This instance has already been disposed");
		}
		if (data == null) {
			throw new NullPointerException("The 'data' parameter must not be "
			                             + "null"
			                              );
		}

		// dataByte is passed through unchecked; main supplies the count returned by read, so only
		// freshly read bytes of the reused buffer count.
		return(native_CommandEmulator_emulate(m_commandEmulator, data,
		                                      dataByte)
		      );
	}

	//=========================================================================
	// Native Methods.
	//=========================================================================

	private static final native long native_CommandEmulator_create(
		byte[] pathname, byte[] pluginPath)
		throws UnsatisfiedLinkError, UnknownError, Exception;

	/**
	 * Overload used by the typed-configuration constructor; the two-argument one takes a file
	 * path.
	 */
	private static final native long native_CommandEmulator_create(
		byte[] ConfigDataType, byte[] configData, byte[] pluginPath)
		throws UnsatisfiedLinkError, UnknownError, Exception;

	private static final native byte[] native_CommandEmulator_emulate(
		long commandEmulator, byte[] data, int dataByte)
		throws UnknownError, Exception;

	/**
	 * Called only from dispose, and only with a nonzero handle.
	 */
	private static final native void native_CommandEmulator_destroy(
		long commandEmulator);

	//=========================================================================
	// Class methods.
	//=========================================================================

	private static final boolean isInstalledResourceBinarySame(
	    final String installPath,
	    final String resPath
	    ) {
		// Returns true only when the installed file and the resource have the same length and
		// bytes; any exception, such as a missing installed file or getResource returning null,
		// yields false and triggers reinstallation.
		InputStream is0 = null;
		InputStream is1 = null;
		try {
			is0 = new FileInputStream(new File(installPath));

			byte[] b0 = new byte[10240];
			is1 = CommandEmulator.class.getClassLoader().getResource(resPath).openStream();

			byte[] b1 = new byte[10240];

			int    rl0;
			// For each chunk of the installed file, reads exactly that many resource bytes,
			// possibly over several short reads; e.g. rl0=10240 with resource reads of 4000 then
			// 6240 compares b0[0..3999], then b0[4000..10239] with offset 4000.
			while ((rl0 = is0.read(b0)) > 0) {
				int offset = 0;
				while (rl0 > 0) {
					int rl1;
					// The resource ran out first, so the installed file is longer.
					if ((rl1 = is1.read(b1, 0, rl0)) <= 0) {
						return(false);
					}
					rl0 -= rl1;

					for (int i = 0; i < rl1; ++i) {
						if (b0[offset + i] != b1[i]) {
							return(false);
						}
					}

					offset += rl1;
				}
			}

			// Once the installed file is exhausted, any remaining resource byte means the resource
			// is longer.
			int rl1 = is1.read(b1);
			if (rl1 > 0) {
				return(false);
			}
		}
		catch (Exception e) {
			return(false);
		}
		finally {
			try {
				if (is0 != null) {
					is0.close();
				}
			}
			catch (Exception ee) { ; }

			try {
				if (is1 != null) {
					is1.close();
				}
			}
			catch (Exception ee) { ; }
		}

		return(true);
	}

	/**
	 * Copies a classpath resource to installPath, creating parent directories; exceptions
	 * propagate to the static initializer, which then marks class services unavailable.
	 */
	private static final void installResource(
	    final String installPath,
	    final String resPath
	    )
	throws Exception {
		InputStream  is = null;
		OutputStream os = null;

		try {
			is = CommandEmulator.class.getClassLoader().getResource(resPath).openStream();

			final File   outfile = new File(installPath);

			final String dir     = outfile.getParent();
			if (dir != null) {
			    new File(dir).mkdirs();
			}

			// The previous copy is removed before a fresh empty file is created and written.
			outfile.delete();
			outfile.createNewFile();

			os = new FileOutputStream(outfile);

			byte[] b = new byte[10240];
			int    rl;
			while ((rl = is.read(b)) > 0) {
				os.write(b, 0, rl);
			}
		}
		finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}

		return;
	}

	/**
	 * "-version" alone prints the version; a single other argument is a configuration file path;
	 * otherwise the built-in XML configuration is used.
	 */
	public static void main(String[] args) {
		if (args.length == 1 && args[0].equals("-version")) {
			System.out.println("CommandEmulator: version 20061106");
		}
		else {
			try {
			    CommandEmulator commandEmulator;
			    if (args.length == 1) {
				    commandEmulator = new CommandEmulator(args[0]);
				}
			    else {
				    commandEmulator =
					new CommandEmulator(TYPE_XML_CONFIGURATION_SET,
					                    DEFAULT_CONFIG.getBytes()
					                   );
				}
				
				// Reads standard input in chunks of up to 1024 bytes until end of stream.
				byte[] buffer = new byte[1024];
				int    len;
				while ((len = System.in.read(buffer)) != -1) {

					byte[] emulatedData = commandEmulator.emulate(buffer, len);
					// Null means the emulator has no output for this chunk yet, so reading
					// continues.
					if (emulatedData == null) {
						continue;
					}

					System.out.write(emulatedData);
				}
			}
			catch (Exception e) {
    			// Any failure, from construction or emulation, ends processing after printing the
    			// stack trace.
    			System.err.println("CommandEmulator: failure");
				e.printStackTrace();
			}
		}
	
	
	}

}
