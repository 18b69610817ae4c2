// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

import java.util.Properties;

public interface OpenCardConfigurationProvider {

	public void loadProperties() throws OpenCardPropertyLoadingException;

	public Properties getProperties();
}
