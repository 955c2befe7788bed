/*
 * Static string and number helpers: doubling single quotes as in SQL string literals, detecting
 * strings made only of spaces, rounding through BigDecimal, swapping '!' and '|' to and from
 * placeholder tags in both directions, and a null-tolerant trim.
 */
package cc.dratelio.jenerics.browser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class SetupClasses {
    // Doubles single quotes and replaces dopsimv with a space
    public static String coding(String input, char dopsimv) {
        // Null or empty input yields an empty string, never null.
        String resultat = "";
        if ((input != null) && (!input.isEmpty())) {
            int length = input.length();
            // The capacity adds a quarter of the length as room for doubled quotes.
            StringBuilder result = new StringBuilder(length + length / 4);
            final StringCharacterIterator iterator = new StringCharacterIterator(input);
            char character = iterator.current();
            while (character != CharacterIterator.DONE) {
                // Quotes are tested first, so a dopsimv of '\'' is doubled instead of becoming a
                // space; for example, with '_', "it's_ok" becomes "it''s ok".
                if (character == '\'') {
                    result.append("''");
                } else {
                    if (character == dopsimv) {
                        result.append(" ");
                    } else {
                        result.append(character);
                    }
                }
                character = iterator.next();
            }
            resultat = result.toString();
        }
        return resultat;
    }

    // Doubles single quotes
    public static String coding(String input) {
        // Works like the two-argument form without the replacement: "O'Neil" becomes "O''Neil",
        // and null or empty input becomes "".
        String resultat = "";
        if ((input != null) && (!input.isEmpty())) {
            int length = input.length();
            StringBuilder result = new StringBuilder(length + length / 4);
            final StringCharacterIterator iterator = new StringCharacterIterator(input);
            char character = iterator.current();
            while (character != CharacterIterator.DONE) {
                if (character == '\'') {
                    result.append("''");
                } else {
                    result.append(character);
                }
                character = iterator.next();
            }
            resultat = result.toString();
        }
        return resultat;
    }

    // Returns "" for null, empty or all-space input, otherwise null
    public static String searchSpace(String result) {
        if ((result != null) && (!result.isEmpty())) {
            int i = result.length();
            StringCharacterIterator iterator = new StringCharacterIterator(result);
            char k = iterator.current();
            while (k != CharacterIterator.DONE) {

                // The first character that is not a space ends the scan with null; tabs and other
                // whitespace count as non-space characters.
                if (k != ' ') {

                    return null;
                }

                k = iterator.next();
            }

            return "";
        } else {
            return "";
        }
    }

    public static double myround(double toRonde, int decimal, RoundingMode type) {
        // new BigDecimal(double) takes the exact binary value, so myround(2.675, 2, HALF_UP) gives
        // 2.67, because 2.675 is stored slightly below that value.
        BigDecimal bg = new BigDecimal(toRonde);
        double toRounded = bg.setScale(decimal, type).doubleValue();
        return toRounded;
    }

    /**
     * Reverses replaceZnStr: "a<voskzn>b<cherta>c" becomes "a!b|c". A null str throws
     * NullPointerException.
     */
    public static String replaceStrZn(String str) {

        String result = str.replace("<voskzn>", "!");
        return result.replace("<cherta>", "|");
    }

    public static String replaceZnStr(String str) {

        // The marks are swapped for tags: "a!b|c" becomes "a<voskzn>b<cherta>c".
        String result = str.replace("!", "<voskzn>");
        return result.replace("|", "<cherta>");
    }

    public static String gramatic(String str, int control) {
        String result = null;
        // Null input returns null; otherwise the method returns the trimmed string when the length
        // test holds, for example "  ab " with control 1 gives "ab".
        if (str != null) {
            if (str.length() <= control || str.length() > 0) {
                result = str.trim();
            }
        }
        return result;
    }


}
