package secrets;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Checks and deletes backup files. Every call returns a status: 0 success, else a code that
 * errorMessage explains.
 */
public final class SecretFileOps {

    /** checkSecretFile mode: the file must be readable. */
    private static final int MODE_READ = 1;
    /** checkSecretFile mode: the file must be writable (to change or delete it). */
    public static final int MODE_WRITE = 2;

    private static final int NOT_FOUND = 1;
    private static final int NOT_A_FILE = 2;
    private static final int NOT_READABLE = 3;
    private static final int NOT_WRITABLE = 4;
    private static final int WIPE_FAILED = 5;
    private static final int DELETE_FAILED = 6;

    private SecretFileOps() {
    }

    public static int checkSecretFile(String path, int mode) {
        File file = new File(path);
        if (!file.exists()) {
            return NOT_FOUND;
        }
        if (!file.isFile()) {
            return NOT_A_FILE;
        }
        if ((mode & MODE_READ) != 0 && !file.canRead()) {
            return NOT_READABLE;
        }
        if ((mode & MODE_WRITE) != 0 && !file.canWrite()) {
            return NOT_WRITABLE;
        }
        return 0;
    }

    /** Deletes the file; with wipe its content is overwritten with zeros first. */
    public static int deleteSecretFile(String path, boolean wipe) {
        int status = checkSecretFile(path, MODE_WRITE);
        if (status != 0) {
            return status;
        }
        File file = new File(path);
        if (wipe) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                byte[] zeros = new byte[4096];
                for (long left = out.length(); left > 0; left -= zeros.length) {
                    out.write(zeros, 0, (int) Math.min(left, zeros.length));
                }
            } catch (IOException e) {
                return WIPE_FAILED;
            }
        }
        return file.delete() ? 0 : DELETE_FAILED;
    }

    public static String errorMessage(int code) {
        switch (code) {
            case 0:
                return "OK";
            case NOT_FOUND:
                return "file not found";
            case NOT_A_FILE:
                return "not a file";
            case NOT_READABLE:
                return "file not readable";
            case NOT_WRITABLE:
                return "file not writable";
            case WIPE_FAILED:
                return "file could not be overwritten";
            case DELETE_FAILED:
                return "file could not be deleted";
            default:
                return "error " + code;
        }
    }

    /** The text after the last '.' of the name, or "" when there is none. */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
