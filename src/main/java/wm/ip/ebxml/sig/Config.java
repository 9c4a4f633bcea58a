/*
 * Builds one shared object that, when the "wm.ebxml.signature" property is exactly "true",
 * initializes the XML signature library from a properties file and records whether that worked,
 * which isEnable reports. The synchronized current() builds it on first use and returns the same
 * object after that.
 */
package wm.ip.ebxml.sig;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import wm.ip.ebxml.resources.BundleUtil;

public class Config {

	protected static Config config = null;

	boolean enable = false;

	protected Config() {
		// Initialize the XML signature library only when signing is enabled
		if ("true".equals(wm.ip.ebxml.Config.getProperty("wm.ebxml.signature"))) {
			
			System.gc();
			
			try {
				IXSILInit.init(new URI("file:packages/WmebXML/config/init/properties/init.properties"));
				enable = true;

				BundleUtil.log(4,"ESEBXL.000003.000007");
			} catch (Exception ex) {
				BundleUtil.log(4,"ESEBXL.000003.000020",ex.toString());
				enable = false;		
			}
		} else {
			enable = false;
		}
	}

	public static synchronized Config current() {
		if (config == null) 
			config = new Config();
		return config;
	}

	public boolean isEnable() {
		return enable;
	} 
}
