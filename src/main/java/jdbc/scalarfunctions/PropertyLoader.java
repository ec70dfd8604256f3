package jdbc.scalarfunctions;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads the configuration file that testscalarf names on its command line.
 */
class PropertyLoader {

	public static Properties loadProperties(String name) throws IOException {
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(name);
		try {
			prop.load(in);
		}
		finally {
			in.close();
		}
		return prop;
	}
}
