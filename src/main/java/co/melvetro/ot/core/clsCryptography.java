/*
 * Thin Java wrapper over a native cryptography library, which is loaded when the class
 * initialises; every operation delegates to a static native method. Encrypt and decrypt return an
 * empty string for null or empty input, and turn exceptions into fixed marker strings instead of
 * throwing.
 */
package co.melvetro.ot.core;

import co.melvetro.ot.oT;

public class clsCryptography {

    static {
        // Runs once on class initialisation, before any native method can be called.
        oT.loadLibrary("cryptography-jni");
    }

    /**
     * Returned in place of a result on failure, so callers compare against these values to detect
     * errors.
     */
    public final String FAILED_TO_ENCRYPT="FAILED TO ENCRYPT";
    public final String FAILED_TO_DECRYPT="FAILED TO DECRYPT";

    private static native String encryptNative(String szData,String szKey);
    private static native String decryptNative(String szEncryptedData,String szKey);
    private static native String generateKeyNative(int nLength);
    private static native boolean checkValidityNative(String szEncryptedData,String szKey);

    public String encrypt(String szData)
    {
        // The single-argument forms pass an empty key and leave its handling to the native code.
        return encrypt(szData,"");
    }
    public String encrypt(String szData,String szKey)
    {
        if (szData==null || szData.equals(""))
            return "";
        try{
            return encryptNative(szData,szKey);
        }catch (Exception e)
        {
            e.printStackTrace();
            return FAILED_TO_ENCRYPT;
        }
    }
    public String decrypt(String szEncryptedData)
    {
        return decrypt(szEncryptedData,"");
    }
    public String decrypt(String szEncryptedData,String szKey)
    {
        if (szEncryptedData==null || szEncryptedData.equals(""))
            return "";
        try{
            return decryptNative(szEncryptedData,szKey);
        }catch (Exception e)
        {
            e.printStackTrace();
            return FAILED_TO_DECRYPT;
        }
    }
    public String generateKey(int nLength)
    {
        // Unlike encrypt and decrypt, this does not catch exceptions from the native call, so they
        // reach the caller.
        return generateKeyNative(nLength);
    }
    public boolean checkValidity(String szEncryptedData,String szKey)
    {
        return checkValidityNative(szKey,szEncryptedData);
    }

}
