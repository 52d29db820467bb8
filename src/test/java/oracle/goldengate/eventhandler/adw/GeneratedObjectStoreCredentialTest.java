/*
 * Checks that with no credential name set and generateSQL on, the written script creates the
 * credential itself. The user and password come from the obj.store.user and obj.store.password
 * system properties, and the password keeps its dollar sign and backslash unchanged. setUp runs
 * with withCredential false, so no credential exists beforehand.
 */
package oracle.goldengate.eventhandler.adw;

import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.dataFile;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.handler;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.load;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client sets its credential up once per JVM, so this class has a JVM of its own. */
class GeneratedObjectStoreCredentialTest {
    @TempDir
    static Path folder;

    @Test
    void generateSQLWritesTheCredentialWithThePasswordAsGiven() throws Exception {
        AdwTestSupport.setUp(folder, false);
        // Both properties are set before the handler is built and the load runs.
        System.setProperty("obj.store.user", "ociuser");
        System.setProperty("obj.store.password", "se$cret\\1");
        sql("CREATE TABLE T_GENCRED (ID NUMBER(10) PRIMARY KEY)");
        dataFile("HR.T_GENCRED/f1.avro", "optype,position,ID", new String[] {"I", "1", "1"});
        Path dir = folder.resolve("sql");
        AutonomousDataWareHouseEventHandler handler = handler(h -> {
            // Clears the credential name that handler() sets by default, so the script has to
            // create one.
            h.setObjectStoreCredential(null);
            h.setGenerateSQL(true);
            h.setGenerateSQLDir(dir.toString());
        });
        assertEquals(OK, load(handler, "HR.T_GENCRED/f1.avro"));
        handler.destroy();
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        String text = Files.readString(files[0].toPath());
        // The Java literal holds a single backslash, so the script must contain it exactly once
        // and not escaped again.
        assertTrue(text.contains("username => 'ociuser'") && text.contains("password => 'se$cret\\1'"), text);
    }
}
