package de.zaltevik.sscd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * OpenCard configuration provider that reads mw.properties from the classpath or a file and keeps
 * the result in a static field shared by all instances.
 */
public class MBPropertyFileLoader implements OpenCardConfigurationProvider {
	  /* a static field stores the global properties */
	  static Properties properties;

	  /* loads the properties file at the given resource location, else the file at that path */
	  protected void load(String location) {
		InputStream resource = this.getClass().getClassLoader().getResourceAsStream(location);
		try (InputStream is = resource != null ? resource
				: new File(location).isFile() ? new FileInputStream(location) : null) {
			Properties props = new Properties();
		    // A missing resource and file leave properties null so the caller tries the next location.
		    if (is == null) return;
		    props.load(is);
			// only set properties if no exception was received
		    properties = props;
			// Records this loader's class under OpenCard.loaderClassName in the loaded properties.
			properties.setProperty("OpenCard.loaderClassName", getClass().getName());

		} catch (IOException e) {
			//ignore property file
		}
	  }

	  /*
	   * Whenever this method is invoked it checks whether
	   * the properties field is set.
	   */
	  public void loadProperties()
	  throws OpenCardPropertyLoadingException{
	// Once loaded, the properties are reused for the life of the JVM.
	if (properties != null) return;

	// try the known locations in order until one is found
	String[] name = {
	  "mw.properties",
	  "resources/mw.properties",
	  "C:\\mw.properties"
	};

	for(int index=0; index<name.length
			&& properties == null; index++) {
	  load(name[index]);
	}

	if (properties == null)
	  throw new OpenCardPropertyLoadingException("property file not found");
	}

	  /**
	   * Return the default properties. Checks whether any properties
	   * are defined (including the default properties).  If not
	   * default properties are loaded and returned.
	   */
	  public Properties getProperties() {
		 if (properties == null) {
			 try {
				loadProperties();
			} catch (OpenCardPropertyLoadingException e) {
				// Wrapped unchecked because getProperties declares no checked exception.
				throw new RuntimeException(e);
			}
		 }
		 return properties;
	  }
}
