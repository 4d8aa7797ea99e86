package cm.inet.vas.mycb.sofina.utils;

/**
 * Cameroon phone numbers: nine digits, fixed lines starting with 2 and mobiles with 6.
 */
public class Misc {

    public static boolean isNormalCameroonNumber(String number) {
        return number.matches("[26]\\d{8}");
    }

    /**
     * Mobile numbers only, as mobile money needs.
     */
    public static boolean isValidPhonenumber(String number) {
        return number.matches("6\\d{8}");
    }
}
