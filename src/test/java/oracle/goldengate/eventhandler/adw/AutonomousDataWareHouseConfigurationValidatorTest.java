/*
 * Checks the validator that completes and guards the settings of an adw target.
 * validateHandlerConfiguration must fill the given Properties in place with the chain's handler
 * list, file writer handler, oci upstream and Avro format settings, keep values the user already
 * set, and throw ConfigException when a user value conflicts with the chain.
 * validateGeneralConfiguration must switch on operation aggregation and fix the timestamp formats,
 * but only when gg.target is adw.
 */
package oracle.goldengate.eventhandler.adw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.Test;

/** With compressed updates, the default. */
class AutonomousDataWareHouseConfigurationValidatorTest {
    /**
     * JUnit builds a new test instance per method by default, so each test gets its own validator.
     */
    private final AutonomousDataWareHouseConfigurationValidator validator = new AutonomousDataWareHouseConfigurationValidator();

    /**
     * Starts from an adw target with connection and login, then reads settings as key/value pairs:
     * ("a", "b") sets a=b. An odd count fails with ArrayIndexOutOfBoundsException on the last key.
     */
    private static Properties adwTarget(String... settings) {
        Properties properties = new Properties();
        properties.setProperty("gg.target", "adw");
        properties.setProperty("gg.eventhandler.adw.connectionURL", AdwTestSupport.URL);
        properties.setProperty("gg.eventhandler.adw.UserName", "HR");
        properties.setProperty("gg.eventhandler.adw.Password", "pw");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    @Test
    void autoConfiguresTheAdwChainAndItsMetadataProvider() {
        // The user's roll interval must survive while the rest of the chain is filled in around
        // it.
        Properties properties = adwTarget("gg.handler.adw.fileRollInterval", "1m");
        validator.validateHandlerConfiguration("adw", properties);
        assertEquals("adw", properties.getProperty("gg.handlerlist"));
        assertEquals("filewriter", properties.getProperty("gg.handler.adw.type"));
        // The upstream is named oci and forwards to adw, the same shape that
        // AdwTestSupport.chain("oci") builds by hand.
        assertEquals("oci", properties.getProperty("gg.eventhandler.oci.type"));
        assertEquals("adw", properties.getProperty("gg.eventhandler.oci.eventHandler"));
        assertEquals("1m", properties.getProperty("gg.handler.adw.fileRollInterval"));
        assertEquals("avro_row_ocf", properties.getProperty("gg.handler.adw.format"));
        // These two format values are filled in. The next test shows that a different
        // pkUpdateHandling given by the user is refused, not overwritten.
        assertEquals("delete-insert-increment-pos", properties.getProperty("gg.handler.adw.format.pkUpdateHandling"));
        assertEquals("true", properties.getProperty("gg.handler.adw.format.includeFieldMask"));
        assertEquals("false", properties.getProperty("gg.eventhandler.adw.aggregateStagingTableRows"));
        assertEquals("oracle.jdbc.driver.OracleDriver", properties.getProperty("gg.mdp.driverClassName"));
        // Validation also registers a metadata provider globally, which is read back through
        // TargetMetaDataStore.
        assertNotNull(TargetMetaDataStore.getMetaDataProvider());
    }

    @Test
    void refusesValuesThatConflictWithTheChain() {
        // Four separate conflicts, each refused on its own: pkUpdateHandling of abend,
        // partitionByTable of false, a second handler in the list, and an empty password.
        assertThrows(ConfigException.class, () -> validator.validateHandlerConfiguration("adw",
                adwTarget("gg.handler.adw.format.pkUpdateHandling", "abend")));
        assertThrows(ConfigException.class, () -> validator.validateHandlerConfiguration("adw",
                adwTarget("gg.handler.adw.partitionByTable", "false")));
        assertThrows(ConfigException.class, () -> validator.validateHandlerConfiguration("adw",
                adwTarget("gg.handlerlist", "adw,other")));
        assertThrows(ConfigException.class, () -> validator.validateHandlerConfiguration("adw",
                adwTarget("gg.eventhandler.adw.Password", "")));
    }

    @Test
    void generalConfigurationAggregatesOperationsAndFillsTheFormats() {
        // A flush interval the user gave must be kept, while the other aggregation settings are
        // added.
        Properties properties = adwTarget("gg.aggregate.operations.flush.interval", "5000");
        validator.validateGeneralConfiguration(new DataSourceConfig(properties));
        assertEquals("true", properties.getProperty("gg.aggregate.operations"));
        assertEquals("10000000", properties.getProperty("gg.aggregate.operations.lrucache.limit"));
        assertEquals("5000", properties.getProperty("gg.aggregate.operations.flush.interval"));
        assertEquals("yyyy-MM-dd HH:mm:ss.SSSSSSSSS", properties.getProperty("gg.format.timestamp"));
        assertEquals("yyyy-MM-dd HH:mm:ss.SSSSSSSSSXXX", properties.getProperty("gg.format.timestampWithTimeZone"));
        assertEquals("true", properties.getProperty("gg.passthrough.datetime"));
        // The validator must leave this setting unset, not give it a value.
        assertNull(properties.getProperty("gg.abend.on.missing.columns"));

        Properties other = new Properties();
        other.setProperty("gg.target", "bigquery");
        validator.validateGeneralConfiguration(new DataSourceConfig(other));
        // Size 1 means only gg.target is present, so nothing was added for a non-adw target.
        assertEquals(1, other.size());
    }

    @Test
    void generalConfigurationRefusesAnotherTimestampFormat() {
        // Any timestamp format other than the nine-digit one is refused rather than replaced.
        assertThrows(ConfigException.class, () -> validator.validateGeneralConfiguration(
                new DataSourceConfig(adwTarget("gg.format.timestamp", "yyyy-MM-dd HH:mm:ss"))));
    }
}
