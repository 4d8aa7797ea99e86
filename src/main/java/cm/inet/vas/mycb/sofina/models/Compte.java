package cm.inet.vas.mycb.sofina.models;

/**
 * A bank account of the signed-in user, as signin lists it: number, holder title and RIB key.
 */
public class Compte {

    private String accountno;
    private String intitule;
    private String rib;

    public Compte(String accountno, String intitule, String rib) {
        this.accountno = accountno;
        this.intitule = intitule;
        this.rib = rib;
    }

    public String getAccountno() {
        return accountno;
    }

    public String getIntitule() {
        return intitule;
    }

    public String getRib() {
        return rib;
    }

    /**
     * The holder's name as the account is titled.
     */
    public String getFirstName() {
        return intitule;
    }
}
