package cm.inet.vas.mycb.sofina.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AmountFormatter {

    /**
     * The amount with its thousands set apart by spaces and no needless decimals, e.g. 10250.0
     * gives "10 250". An amount that is not a number gives its text back as it is.
     */
    public static String formatAmount(String text, double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return text;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("#,##0.##", symbols).format(amount);
    }
}
