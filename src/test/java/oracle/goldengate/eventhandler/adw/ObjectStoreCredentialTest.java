/*
 * Checks that a handler with no configured credential creates one from the obj.store.user and
 * obj.store.password system properties and then loads a one-row data file. Afterwards the
 * credential is listed as OGG_BD_CRED for that user, and the row is in the target.
 */
package oracle.goldengate.eventhandler.adw;

import static oracle.goldengate.datasource.GGDataSource.Status.OK;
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
class ObjectStoreCredentialTest {
    @TempDir
    static Path folder;

    @Test
    void theCredentialIsCreatedFromTheObjectStoreUserAndPassword() throws Exception {
        AdwTestSupport.setUp(folder, false);
        // Set after setUp and before the handler is built and used.
        System.setProperty("obj.store.user", "ociuser");
        System.setProperty("obj.store.password", "secret");
        sql("CREATE TABLE T_CRED (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))");
        // The header lists optype and position before the table's own columns, so this one row is
        // an insert (I) at position 1 with ID 1 and NAME a.
        dataFile("HR.T_CRED/f1.avro", "optype,position,ID,NAME", new String[] {"I", "1", "1", "a"});
        AutonomousDataWareHouseEventHandler handler = handler(h -> h.setObjectStoreCredential(null));
        assertEquals(OK, load(handler, "HR.T_CRED/f1.avro"));
        handler.destroy();
        // rows joins each row's columns with '|', so this expects exactly one credential,
        // OGG_BD_CRED, for user ociuser, with TRUE in its third column.
        assertEquals(List.of("OGG_BD_CRED|ociuser|TRUE"), rows("SELECT * FROM SYS.USER_CREDENTIALS"));
        assertEquals(List.of("1|a"), rows("SELECT ID, NAME FROM T_CRED"));
    }
}
