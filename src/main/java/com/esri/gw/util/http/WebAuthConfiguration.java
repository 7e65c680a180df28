package com.esri.gw.util.http;

import com.esri.gw.GWException;
import com.esri.gw.security.GWCryptographer;
import com.esri.gw.util.json.JSONArray;

/**
 * Web authentication configuration type.
 * This type is used to store/retrieve credentials.
 */
public class WebAuthConfiguration
{
    private WebAuthSchemeType webAuthScheme;
    private String webauthUsername;
    private String webauthPassword;
    private String webauthDomain;
    private byte[] webauthCertificateData;
    private String webauthCertificateFilename;
    private String webauthCertPassword;
    
    //for alternate configuration
    public static boolean stateFlag = false;

    /**
     * Creates an authentication configuration object.
     */
    public WebAuthConfiguration()
    {

    }

    /**
     * Gets the web authentication scheme.
     *
     * @return
     *         The value of the webAuthScheme property.
     */
    public WebAuthSchemeType getWebAuthScheme()
    {
        return webAuthScheme;
    }

    /**
     * Sets the web authentication scheme.
     * Accepts a value of type WebAuthSchemeType.
     *
     * @param webAuthScheme A value of type WebAuthSchemeType.
     */
    public void setWebAuthScheme(WebAuthSchemeType webAuthScheme)
    {
        this.webAuthScheme = webAuthScheme;
    }

    /**
     * Gets the web authentication user name.
     *
     * @return The value of the webauthUserName property.
     */
    public String getWebauthUsername()
    {
        return webauthUsername;
    }

    /**
     * Sets the web authentication user name.
     * Accepts a value of type String.
     *
     * @param webauthUsername The value of webauthUserName.
     */
    public void setWebauthUsername(String webauthUsername)
    {
        this.webauthUsername = webauthUsername;
    }

    /**
     * Gets the web authentication password.
     *
     * @return The value of the webauthPassword property.
     */
    public String getWebauthPassword()
    {
        return webauthPassword;
    }

    /**
     * Sets the web authentication password.
     * Accepts a value of type String.
     *
     * @param webauthPassword The value of webauthPassword.
     */
    public void setWebauthPassword(String webauthPassword)
    {
        this.webauthPassword = webauthPassword;
    }

    /**
     * Gets the web authentication domain.
     *
     * @return The value of the webauthDomain property.
     */
    public String getWebauthDomain()
    {
        return webauthDomain;
    }

    /**
     * Sets the web authentication domain.
     * Accepts a value of type String.
     *
     * @param webauthDomain The value of webauthDomain.
     */
    public void setWebauthDomain(String webauthDomain)
    {
        this.webauthDomain = webauthDomain;
    }

    /**
     * Gets the web authentication certificate data.
     *
     * @return The value of the webauthCertificateData.
     */
    public byte[] getWebauthCertificateData()
    {
        return webauthCertificateData;
    }

    /**
     * Sets the web authentication certificate data.
     * Accepts a value of type byte array.
     *
     * @param webauthCertificateData The value of webauthCertificateData.
     */
    public void setWebauthCertificateData(byte[] webauthCertificateData)
    {
        this.webauthCertificateData = webauthCertificateData;
    }

    /**
     * Gets the web authentication certificate file name.
     *
     * @return The value of the webauthCertificateFilename.
     */
    public String getWebauthCertificateFilename()
    {
        return webauthCertificateFilename;
    }

    /**
     * Sets the web authentication certificate file name.
     * Accepts a value of type String.
     *
     * @param webauthCertificateFilename The value of webauthCertificateFilename.
     */
    public void setWebauthCertificateFilename(String webauthCertificateFilename)
    {
        this.webauthCertificateFilename = webauthCertificateFilename;
    }

    /**
     * Gets the web authentication certificate password.
     *
     * @return The password to authenticate with a certificate.
     */
    public String getWebauthCertPassword()
    {
        return webauthCertPassword;
    }

    /**
     * Sets the web authentication certificate password.
     * Accepts a value of type String.
     *
     * @param webauthCertPassword The password to authenticate with a certificate.
     */
    public void setWebauthCertPassword(String webauthCertPassword)
    {
        this.webauthCertPassword = webauthCertPassword;
    }

    /**
     * Encrypts the WebAuthConfiguration object.
     *
     * @param crypto The crypto object to use for encryption.
     * @return Encrypted web authentication configuration.
     */
    public String encrypt(GWCryptographer crypto)
    {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(webauthUsername);
        jsonArray.put(webauthPassword);
        jsonArray.put(webauthDomain);
        jsonArray.put(webauthCertPassword);
        String jsonString = jsonArray.toString();
        try
        {
            return crypto.encrypt(jsonString);
        }
        catch (Exception ex)
        {
            throw new GWException(lookupStrings[0], ex);
        }
    }

    /**
     * Decrypts the WebAuthConfiguration object from the argument passed in.
     *
     * @param webauthCredentials The credentials to decrypt.
     * @param crypto The crypto object to use for decryption.
     * @return The decrypted web authentication configuration.
     */
    public static WebAuthConfiguration decrypt(String webauthCredentials, GWCryptographer crypto)
    {
        String jsonString = null;
        JSONArray jsonArray = null;
        try
        {
            jsonString = crypto.decrypt(webauthCredentials);
            jsonArray = new JSONArray(jsonString);
            WebAuthConfiguration authConfig = new WebAuthConfiguration();
            authConfig.setWebauthUsername(jsonArray.getString(0));
            authConfig.setWebauthPassword(jsonArray.getString(1));
            authConfig.setWebauthDomain(jsonArray.getString(2));
            authConfig.setWebauthCertPassword(jsonArray.getString(3));
            return authConfig;
        }
        catch (Exception ex)
        {
            throw new GWException(lookupStrings[1], ex);
        }
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] lookupStrings = {decode(""), decode("")};
} // class
