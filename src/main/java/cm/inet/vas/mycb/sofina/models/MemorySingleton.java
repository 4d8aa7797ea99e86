/*
 * Static fields shared by every screen for the life of the process, each null until its setter
 * runs; nothing here clears them, so values from one sign-in stay until overwritten.
 */
package cm.inet.vas.mycb.sofina.models;

/**
 * What the session keeps in memory: the user's credentials and names, and the chosen agency.
 */
public class MemorySingleton {

    private static String username;
    private static String password;
    /**
     * MainActivity joins first and last name with a space; an unset name shows there as the word
     * "null".
     */
    private static String firstName;
    private static String lastName;
    private static String number;
    /**
     * The agency the user picked, kept as the whole Agence rather than its code.
     */
    private static Agence savedAgence;

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        MemorySingleton.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        MemorySingleton.password = password;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static void setFirstName(String firstName) {
        MemorySingleton.firstName = firstName;
    }

    public static String getLastName() {
        return lastName;
    }

    public static void setLastName(String lastName) {
        MemorySingleton.lastName = lastName;
    }

    public static String getNumber() {
        return number;
    }

    public static void setNumber(String number) {
        MemorySingleton.number = number;
    }

    public static Agence getSavedAgence() {
        return savedAgence;
    }

    public static void setSavedAgence(Agence savedAgence) {
        MemorySingleton.savedAgence = savedAgence;
    }
}
