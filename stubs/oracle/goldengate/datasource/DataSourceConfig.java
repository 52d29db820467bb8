// Stand-in for the replication host's general configuration, over its gg.* properties.
package oracle.goldengate.datasource;

import java.util.Properties;

public class DataSourceConfig {
    private final Properties properties;

    public DataSourceConfig(Properties properties) {
        this.properties = properties;
    }

    public String getPropertyUsingStringKey(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
