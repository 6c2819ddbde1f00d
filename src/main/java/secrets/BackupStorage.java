/*
 * Moves backup text between memory and storage. Plain bytes go to a file or content URI, and UTF-8
 * text goes into one AES-256 entry of a ZIP archive that is read back by entry name. Failures come
 * back as small int codes rather than exceptions, and describeError turns any code into text.
 * Passwords travel as bytes and are widened one char per byte for zip4j, the same way on writing
 * and reading.
 */
package secrets;

import android.content.ContentResolver;
import android.net.Uri;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes backup files: plain CSV text and AES-encrypted ZIP archives (zip4j).
 * Every call returns a status: 0 success, else one of the codes that describeError explains.
 */
public final class BackupStorage {

    /**
     * The codes 0 to 5 stay private. WRONG_PASSWORD is public so that callers can treat a bad
     * password apart from other failures.
     */
    private static final int OK = 0;
    private static final int NOT_FOUND = 1;
    private static final int NO_ACCESS = 2;
    private static final int IO_ERROR = 3;
    private static final int NO_ENTRY = 4;
    private static final int ZIP_ERROR = 5;
    public static final int WRONG_PASSWORD = 14;

    private BackupStorage() {
    }

    /** An existing file must be writable; a new one (if allowed) needs a writable folder. */
    public static boolean isWritable(File file, boolean mayCreate) {
        // An existing directory or read-only file fails whatever mayCreate says.
        if (file.exists()) {
            return file.isFile() && file.canWrite();
        }
        // getAbsoluteFile gives a bare name such as "backup.csv" a parent folder; without it,
        // getParentFile would be null.
        File parent = file.getAbsoluteFile().getParentFile();
        return mayCreate && parent != null && parent.isDirectory() && parent.canWrite();
    }

    public static int writeFileText(File file, byte[] data) {
        // FileOutputStream truncates an existing file. A missing folder or missing permission
        // arrives as FileNotFoundException, which is mapped to NO_ACCESS.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return OK;
        } catch (FileNotFoundException e) {
            return NO_ACCESS;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    public static int writeUriText(Uri uri, ContentResolver resolver, byte[] data) {
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // openOutputStream can return null, which is treated the same as a refused URI.
            if (out == null) {
                return NO_ACCESS;
            }
            out.write(data);
            return OK;
        } catch (FileNotFoundException | SecurityException e) {
            return NO_ACCESS;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    public static int readTxtFile(File file, StringBuilder text) {
        // This check comes first so a missing path gives NOT_FOUND rather than NO_ACCESS.
        if (!file.isFile()) {
            return NOT_FOUND;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The decoded text is appended to what the builder already holds; it does not replace
            // it.
            text.append(new String(readAll(in), StandardCharsets.UTF_8));
            return OK;
        } catch (FileNotFoundException e) {
            return NO_ACCESS;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    public static int writeEncryptedFile(String text, File file, String entryName, byte[] password) {
        try (OutputStream out = new FileOutputStream(file)) {
            // zip4j's ZipException is an IOException, so any failure inside writeZip comes out
            // here as IO_ERROR.
            return writeZip(text, out, entryName, password);
        } catch (FileNotFoundException e) {
            return NO_ACCESS;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    public static int writeEncryptedSdcard(String text, ContentResolver resolver, Uri uri, String entryName, byte[] password) {
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                return NO_ACCESS;
            }
            return writeZip(text, out, entryName, password);
        } catch (FileNotFoundException | SecurityException e) {
            return NO_ACCESS;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    /** Appends the text of entry entryName; 14 when the password does not open it. */
    public static int readEncryptedFile(StringBuilder text, File file, String entryName, byte[] password) {
        if (!file.isFile()) {
            return NOT_FOUND;
        }
        // The password bytes are taken as they are, the same way writeZip hands them over.
        Zip4jConfig config = new Zip4jConfig(StandardCharsets.UTF_8, 4096, false);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file), toChars(password), config)) {
            // Entries are scanned in order, and the first whose name equals entryName exactly is
            // read. If no entry has that name the result is NO_ENTRY.
            for (LocalFileHeader header = zip.getNextEntry(); header != null; header = zip.getNextEntry()) {
                if (header.getFileName().equals(entryName)) {
                    text.append(new String(readAll(zip), StandardCharsets.UTF_8));
                    return OK;
                }
            }
            return NO_ENTRY;
        } catch (ZipException e) {
            // zip4j reports a bad AES password as a ZipException of type WRONG_PASSWORD. This
            // catch must stay ahead of IOException, because ZipException is a subclass of it.
            return e.getType() == ZipException.Type.WRONG_PASSWORD ? WRONG_PASSWORD : ZIP_ERROR;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    /**
     * The target is opened, and so created or truncated, before the source is read.
     */
    public static int copyUri(Uri uri, ContentResolver resolver, File target) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                // A null stream counts as a missing source.
                return NOT_FOUND;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(readAll(in));
            }
            return OK;
        } catch (FileNotFoundException | SecurityException e) {
            // Unlike the write methods, a source that cannot be opened counts as NOT_FOUND, not
            // NO_ACCESS.
            return NOT_FOUND;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    public static String describeError(int status) {
        switch (status) {
            case OK:
                return "OK";
            case NOT_FOUND:
                return "file not found";
            case NO_ACCESS:
                return "no access";
            case IO_ERROR:
                return "read/write error";
            case NO_ENTRY:
                return "no backup in archive";
            case ZIP_ERROR:
                return "not a readable archive";
            case WRONG_PASSWORD:
                return "wrong password";
            default:
                // An unknown code such as 7 comes out as "error 7".
                return "error " + status;
        }
    }

    /**
     * Writes one AES-256 entry named entryName that holds the text as UTF-8. Closing the zip
     * stream finishes the archive before OK is returned.
     */
    private static int writeZip(String text, OutputStream out, String entryName, byte[] password) throws IOException {
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(entryName);
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        // This is the same config that readEncryptedFile uses, so names and password bytes are
        // treated alike in both directions.
        Zip4jConfig config = new Zip4jConfig(StandardCharsets.UTF_8, 4096, false);
        try (ZipOutputStream zip = new ZipOutputStream(out, toChars(password), config, new ZipModel())) {
            zip.putNextEntry(params);
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return OK;
    }

    /** One char per byte, so that zip4j turns them back into exactly these bytes. */
    private static char[] toChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps each value in 0 to 255: byte -1 becomes char 255, not 65535.
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;
    }

    /**
     * Reads to end of stream in 4096-byte chunks and holds the whole content in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
