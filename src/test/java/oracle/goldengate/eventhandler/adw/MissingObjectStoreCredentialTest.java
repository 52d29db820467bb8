/*
 * Checks that the handler abends and loads nothing when it has no configured object store
 * credential and the obj.store.user and obj.store.password system properties are not set; after
 * the failed load, no credential exists and the target table stays empty.
 */
package oracle.goldengate.eventhandler.adw;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.dataFile;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.handler;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.load;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.rows;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client sets its credential up once per JVM, so this class has a JVM of its own. */
class MissingObjectStoreCredentialTest {
    @TempDir
    static Path folder;

    @Test
    void noFileIsLoadedWithoutACredentialOrTheObjectStoreUser() throws Exception {
        AdwTestSupport.setUp(folder, false);
        sql("CREATE TABLE T_NOCRED (ID NUMBER(10) PRIMARY KEY)");
        dataFile("HR.T_NOCRED/f1.avro", "optype,position,ID", new String[] {"I", "1", "1"});
        // With the credential name cleared, the result depends on the obj.store.* system
        // properties, which this test never sets.
        AutonomousDataWareHouseEventHandler handler = handler(h -> h.setObjectStoreCredential(null));
        assertEquals(ABEND, load(handler, "HR.T_NOCRED/f1.avro"));
        // The checks run after destroy, so they also cover whatever the handler does while it
        // shuts down.
        handler.destroy();
        // An empty list means no credential was left behind, not even a partly made one.
        assertEquals(List.of(), rows("SELECT * FROM SYS.USER_CREDENTIALS"));
        assertEquals(List.of(), rows("SELECT * FROM T_NOCRED"));
    }
}
