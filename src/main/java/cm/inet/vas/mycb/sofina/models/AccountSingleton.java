/*
 * Holds, in static fields for the life of the process, the accounts list and the active account;
 * nothing here clears them.
 */
package cm.inet.vas.mycb.sofina.models;

import java.util.ArrayList;

/**
 * The signed-in user's accounts and the active one.
 */
public class AccountSingleton {

    /**
     * Starts empty, not null; setComptes swaps in the caller's list itself.
     */
    private static ArrayList<Compte> comptes = new ArrayList<>(0);
    /**
     * Null until setSavedAccount is called.
     */
    private static Compte savedAccount;

    public static ArrayList<Compte> getComptes() {
        return comptes;
    }

    public static void setComptes(ArrayList<Compte> comptes) {
        AccountSingleton.comptes = comptes;
    }

    public static Compte getSavedAccount() {
        return savedAccount;
    }

    public static void setSavedAccount(Compte savedAccount) {
        AccountSingleton.savedAccount = savedAccount;
    }
}
