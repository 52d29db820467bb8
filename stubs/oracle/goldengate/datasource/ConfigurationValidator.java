// Stand-in for the replication host's configuration validator interface and its property helpers.
package oracle.goldengate.datasource;

import java.util.Properties;

public interface ConfigurationValidator {
    void validateHandlerConfiguration(String key, Properties allProperties);

    void validateGeneralConfiguration(DataSourceConfig dataSourceConfig);

    /** Reads gg.handler.&lt;key&gt;.&lt;name&gt;. */
    default String getHandlerProperty(Properties properties, String key, String name, boolean ignoreCase) {
        return getProperty(properties, "gg.handler." + key + "." + name, ignoreCase);
    }

    /** Reads gg.eventhandler.&lt;key&gt;.&lt;name&gt;. */
    default String getEventHandlerProperty(Properties properties, String key, String name, boolean ignoreCase) {
        return getProperty(properties, "gg.eventhandler." + key + "." + name, ignoreCase);
    }

    default void setProperty(Properties properties, String key, String value) {
        properties.setProperty(key, value);
    }

    default String getPropertyCaseInsensitive(Properties properties, String key) {
        for (String name : properties.stringPropertyNames()) {
            if (name.equalsIgnoreCase(key)) {
                return properties.getProperty(name);
            }
        }
        return null;
    }

    private String getProperty(Properties properties, String key, boolean ignoreCase) {
        return ignoreCase ? getPropertyCaseInsensitive(properties, key) : properties.getProperty(key);
    }
}
