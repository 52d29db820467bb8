/*
 * Checks the general-configuration defaults the validator sets for an adw target when
 * compressed.update is false. gg.abend.on.missing.columns becomes true unless it is already false,
 * and gg.aggregate.operations stays unset.
 */
package oracle.goldengate.eventhandler.adw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import oracle.goldengate.datasource.DataSourceConfig;

import org.junit.jupiter.api.Test;

/** Without compressed updates: the validator reads the setting once, so this class has a JVM of its own. */
class UncompressedUpdateConfigurationTest {
    static {
        // The static block sets the property while the class loads, before any validator in this
        // JVM is created.
        System.setProperty("compressed.update", "false");
    }

    @Test
    void generalConfigurationAbendsOnMissingColumnsUnlessTheUserTurnedItOff() {
        AutonomousDataWareHouseConfigurationValidator validator = new AutonomousDataWareHouseConfigurationValidator();
        Properties properties = new Properties();
        properties.setProperty("gg.target", "adw");
        validator.validateGeneralConfiguration(new DataSourceConfig(properties));
        assertEquals("true", properties.getProperty("gg.abend.on.missing.columns"));
        assertNull(properties.getProperty("gg.aggregate.operations"));

        // Setting false beforehand shows that the validator keeps the user's own value instead of
        // overwriting it.
        properties.setProperty("gg.abend.on.missing.columns", "false");
        validator.validateGeneralConfiguration(new DataSourceConfig(properties));
        assertEquals("false", properties.getProperty("gg.abend.on.missing.columns"));
    }
}
