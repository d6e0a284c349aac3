/*
 * Rates a password by its length, the kinds of characters it uses and whether it appears in a list
 * of common passwords read from the app assets. The constructor loads the list; getPasswordLevel
 * runs its checks in order, length first, then single character kind, then list membership, and
 * returns the first level that applies, or GOOD if none does.
 */
package im.memori.hidely.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PasswordSecurityLevelChecker {

    /**
     * Listed in the order getPasswordLevel checks them.
     */
    public enum SecurityLevel{SHORT, SIMPLE, COMMON, GOOD};

    private final static int MIN_LENGTH = 8;

    /**
     * One entry per non-empty line of the asset file, searched linearly.
     */
    private List<String> mknownPassword;

    public PasswordSecurityLevelChecker(Context context){
        // load the list of known passwords from the assets
        InputStream psw4 = null;
        try {
            psw4 = context.getAssets().open("psw4.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(psw4));
            String readLine = null;
            // 300 is only the starting capacity; the list grows to fit the file.
            mknownPassword = new ArrayList<String>(300);
            while ((readLine = br.readLine()) != null) {
                if (readLine.length() > 0) mknownPassword.add(readLine);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public SecurityLevel getPasswordLevel(String password){
        // password must be non-null; anything under 8 characters is SHORT whatever its content.
        final int passLength = password.length();
        if (passLength < MIN_LENGTH){
            return SecurityLevel.SHORT;
        }

        // Only ASCII digits and letters have their own counts; every other character, non-ASCII
        // letters included, counts as a symbol.
        int numDigit = 0, numLower = 0, numUpper = 0, numSymbol = 0;
        for (int i = 0; i < passLength; i++){
            final char value = password.charAt(i);
            if (value >='0' && value <= '9'){
                numDigit += 1;
            } else if (value>='a' && value <='z'){
                numLower +=1;
            } else if (value>='A' && value <='Z'){
                numUpper +=1;
            } else {
                numSymbol +=1;
            }
        }

        // if the password uses only one kind of character: digits, lowercase letters, uppercase letters or symbols
        if (numDigit == passLength|| numLower == passLength ||
            numUpper == passLength || numSymbol == passLength) {
            return SecurityLevel.SIMPLE;
        }
        // find out whether the password is in the common passwords library
        for (String str : mknownPassword) {
            // The match is exact and case-sensitive, so "Password1" is not matched by a
            // "password1" entry.
            if (str.equals(password)) return SecurityLevel.COMMON;
        }
        return SecurityLevel.GOOD;
    }
}
