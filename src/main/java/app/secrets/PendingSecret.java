package app.secrets;

/**
 * One item while reEncryptAll moves it to a new master key.
 */
public class PendingSecret {
    public final long id;
    public byte[] encryptedData;
    public String plainText;

    public PendingSecret(long id, byte[] encryptedData) {
        this.id = id;
        this.encryptedData = encryptedData;
    }
}
