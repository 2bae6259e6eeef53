package com.meltaria.ztextcore.core.crypto;

/**
 * Holds constants that are used by the crypto code
 * in the application.
 *
 */
public final class CryptoConstants {
    /**
     * The fixed password that key stores were once written with. It is only used to open such
     * files once and store them again under KeyStoreManager.getPassword.
     */
    public static final char[] keyStorePassword="hello".toCharArray();
    
    /**
     * The default alias to use for the signing key.
     */
    public static String signingKeyAlias = "SIGNINGKEY";

    /**
     * The marker for a certificate block.
     */
    public static String certificateBeginMarker = "-----BEGIN CERTIFICATE-----";
    
    /**
     * The begin block marker for a PKCS7 block.
     */
    public static String pkcs7BeginMarker = "-----BEGIN PKCS7-----";
    
    /**
     * The end block marker for a PKCS7 block.
     */
    public static String pkcs7EndMarker =  "-----END PKCS7-----";
    
    /**
     * The begin block marker for a signature block.
     */
    public static String signatureBeginMarker = "-----BEGIN SIGNATURE-----";

    /**
     * The end block marker for a signature block.
     */
    public static String signatureEndMarker = "-----END SIGNATURE-----";
    
    /**
     * The default cipher transformation string.
     */
    public static String cipherTransformation = "AES/CBC/PKCS5Padding";

}
