/*
 * Holds key bytes, built either from given bytes or from text through CryptoUtil.toKeyBytes, and
 * derives per-item keys from them.
 */
package app.support;

import app.crypto.CryptoUtil;

public class EncodedBytes
{
    private byte[] data;

    @SuppressWarnings("unused")
    public EncodedBytes( byte[] data )
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public byte[] deriveKey( long itemId )
    {
        // The cast keeps only the low 32 bits of itemId.
        return CryptoUtil.deriveKey( this.data, (int)itemId );
    }

    public EncodedBytes( CharSequence clearText )
    {
        this.data = CryptoUtil.toKeyBytes( clearText );
    }
}
