/*
 * Central constants for the server roots and for the JSON keys the network tasks read from server
 * replies.
 */
package me.galvitix;

public class Defines {
    /**
     * Read from the hidely.server.root system property, falling back to the built-in default when
     * it is unset.
     */
    public static final String SERVER_ROOT = System.getProperty("hidely.server.root", "http://api.photovault.example");

    public static final String SERVER__INNER_ROOT = "http://10.100.15.48:8080";


    public static final String JSON_CS_TAG_RESULT = "result";
    public static final String JSON_CS_TAG_CODE = "code";

    /***************share file****************/
    public static final String JSON_CS_TAG_SHARE_LINK = "link";

    /**************** auth code *****************/
    public static final String JSON_CS_TAG_AUTH_CODE = "ac";

    public static final String JSON_CS_TAG_PUBLIC_KEY = "pubk";
    public static final String JSON_CS_TAG_ENCRYPTED_PRIVATE_KEY = "enprik";


}
