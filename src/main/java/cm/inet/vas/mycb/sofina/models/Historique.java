package cm.inet.vas.mycb.sofina.models;

import android.content.Context;

import cm.inet.vas.mycb.sofina.R;

/**
 * One statement line. Its colour tells credits ("C") from debits; the context is not kept.
 */
public class Historique {

    private String intitule;
    private int montant;
    private String date;
    private String sens;

    public Historique(Context context, String intitule, int montant, String date, String sens) {
        this.intitule = intitule;
        this.montant = montant;
        this.date = date;
        this.sens = sens;
    }

    public String getIntitule() {
        return intitule;
    }

    public int getMontant() {
        return montant;
    }

    public String getDate() {
        return date;
    }

    /**
     * A colour resource id: green for a credit, colorPrimary for a debit.
     */
    public int getColor() {
        return "C".equalsIgnoreCase(sens) ? R.color.green : R.color.colorPrimary;
    }
}
