/*
 * Loads a Properties set from a path, first as a file on disk and, if that throws, as a classpath
 * resource of the same name. Because the finally block returns, callers always receive the object,
 * which may be empty.
 */
package booking.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoadPropertiesUtil {	
	
	private static Logger log = Logger.getLogger(LoadPropertiesUtil.class);

	public static Properties loadProperties(String filePath){
		if (log.isDebugEnabled()){
			log.debug("loadProperties() - Inicio");
		}			
		Properties properties = new Properties();		
		try (InputStream fileInput = new FileInputStream(filePath)) {
			properties.load(fileInput);
		} catch (Exception e) {
			// Fall back to the classpath when the file cannot be read
			ClassLoader cl = LoadPropertiesUtil.class.getClassLoader();
			try (InputStream inputFile = cl.getResourceAsStream(filePath)) {
				properties.load(inputFile);
			}
		} finally {
			// An empty result is only logged, whether both loads failed or the source had no
			// entries; the logged path is resolved against the working directory.
			if(properties.isEmpty()) {
				log.error("Error cargando properties: " + new File(filePath).getAbsolutePath());
			}
			if(log.isDebugEnabled()) {
				log.debug("loadProperties() - Fin");
			}
			// Returning here discards any failure of the fallback load
			return properties;
		}
	}
}
