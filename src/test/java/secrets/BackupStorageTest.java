/*
 * Writes a one-line CSV text into an AES-encrypted zip with BackupStorage, checks the archive with
 * zip4j, then reads it back with several password byte sequences. Wrong passwords return status 14
 * and append nothing. A missing file, a non-zip file and an absent entry each return some other
 * nonzero status that describeError can describe.
 */
package secrets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.support.TextUtil;

/** The encrypted backup opens only with its own password bytes; other faults get other codes. */
@RunWith(RobolectricTestRunner.class)
public class BackupStorageTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedBackupOpensOnlyWithItsPassword() throws Exception {
        // The non-ASCII letters make the password bytes depend on the chosen encoding.
        String password = "p\u00e4ssw\u00f6rt-1";
        File zip = new File(tmp.getRoot(), "backup-1.zip");
        String csv = "\"note\",\"t\",\"\u00fc\",\"2024-01-02 03:04:05.0\",\"\"\n";
        assertEquals(0, BackupStorage.writeEncryptedFile(csv, zip, "backup.txt", TextUtil.toIso8859Bytes(password)));

        try (ZipFile archive = new ZipFile(zip)) {
            // The archive must hold exactly one entry, under the given name and encrypted with
            // AES.
            assertEquals(1, archive.getFileHeaders().size());
            FileHeader header = archive.getFileHeaders().get(0);
            assertEquals("backup.txt", header.getFileName());
            assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
        }

        StringBuilder text = new StringBuilder();
        // An ASCII look-alike spelling, encoded with the platform default charset, is rejected
        // with status 14.
        assertEquals(14, BackupStorage.readEncryptedFile(text, zip, "backup.txt", "passwort-1".getBytes()));
        // the same characters as other bytes are another password
        assertEquals(14, BackupStorage.readEncryptedFile(text, zip, "backup.txt", password.getBytes(StandardCharsets.UTF_8)));
        // Rejected reads leave the builder empty, so the successful read below fills it with
        // exactly the stored text.
        assertEquals(0, text.length());
        assertEquals(0, BackupStorage.readEncryptedFile(text, zip, "backup.txt", TextUtil.toIso8859Bytes(password)));
        assertEquals(csv, text.toString());

        byte[] pwd = "12345678".getBytes();
        // Three other failures: a file that does not exist, a plain text file that is no zip, and
        // a valid archive asked for an entry it lacks.
        int missing = BackupStorage.readEncryptedFile(text, new File(tmp.getRoot(), "none.zip"), "backup.txt", pwd);
        File plain = tmp.newFile("backup-2.zip");
        assertEquals(0, BackupStorage.writeFileText(plain, csv.getBytes(StandardCharsets.UTF_8)));
        int notZip = BackupStorage.readEncryptedFile(text, plain, "backup.txt", pwd);
        int noEntry = BackupStorage.readEncryptedFile(text, zip, "other.txt", TextUtil.toIso8859Bytes(password));
        // Each failure code must differ from both success and a wrong password.
        for (int status : new int[]{missing, notZip, noEntry}) {
            assertNotEquals(0, status);
            assertNotEquals(14, status);
            assertTrue(BackupStorage.describeError(status).length() > 0);
        }
    }
}
