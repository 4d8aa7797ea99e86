/*
 * Holds one bill as a plain data object whose fields are filled either through the constructor or
 * from JSON. Each field carries a Gson SerializedName whose key is the same as the field name.
 * Amounts, fees and tax are doubles, while identifiers, status and both dates stay as unparsed
 * strings. Every getter returns its field unchanged and every setter overwrites it.
 */
package cm.inet.vas.mycb.sofina.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Keep stops code shrinking from removing or renaming this class and its fields, which the JSON
 * mapping needs, since keys are matched to fields by reflection.
 */
@Keep
public class Bill {
    /**
     * The SerializedName keys pin the JSON names, so renaming a field in Java does not change
     * which JSON key fills it.
     */
    @SerializedName("customerId")
    private String customerId;
    @SerializedName("billId")
    private String billId;
    @SerializedName("billType")
    private String billType;
    @SerializedName("ref4")
    private String ref4;
    @SerializedName("billNumber")
    private String billNumber;
    @SerializedName("customerName")
    private String customerName;
    @SerializedName("meterNumber")
    private String meterNumber;
    @SerializedName("agence")
    private String agence;
    @SerializedName("billStatus")
    private String billStatus;
    @SerializedName("billGenerationDate")
    private String billGenerationDate;
    @SerializedName("billDueDate")
    private String billDueDate;
    /**
     * A JSON bill without billAmount, fees or tax leaves that double at 0.0 rather than null, so a
     * missing value cannot be told apart from a real zero; for example {"billAmount": 1500,
     * "fees": 100} gives 1500.0, 100.0 and tax 0.0.
     */
    @SerializedName("billAmount")
    private double billAmount;
    @SerializedName("fees")
    private double fees;
    @SerializedName("tax")
    private double tax;

    /**
     * The fourteen arguments follow the field order, eleven strings then three doubles, so
     * swapping two neighbouring strings or two doubles still compiles and silently stores the
     * wrong values.
     */
    public Bill(String customerId, String billId, String billType, String ref4, String billNumber, String customerName, String meterNumber, String agence, String billStatus, String billGenerationDate, String billDueDate, double billAmount, double fees, double tax) {
        this.customerId = customerId;
        this.billId = billId;
        this.billType = billType;
        this.ref4 = ref4;
        this.billNumber = billNumber;
        this.customerName = customerName;
        this.meterNumber = meterNumber;
        this.agence = agence;
        this.billStatus = billStatus;
        this.billGenerationDate = billGenerationDate;
        this.billDueDate = billDueDate;
        this.billAmount = billAmount;
        this.fees = fees;
        this.tax = tax;
    }

    public String getAgence() {
        return agence;
    }

    /**
     * Setters take any value, null included, with no checks.
     */
    public void setAgence(String agence) {
        this.agence = agence;
    }

    public double getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
    }

    public String getBillDueDate() {
        return billDueDate;
    }

    public void setBillDueDate(String billDueDate) {
        this.billDueDate = billDueDate;
    }

    public String getBillGenerationDate() {
        return billGenerationDate;
    }

    public void setBillGenerationDate(String billGenerationDate) {
        this.billGenerationDate = billGenerationDate;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public double getFees() {
        return fees;
    }

    public void setFees(double fees) {
        this.fees = fees;
    }

    public String getMeterNumber() {
        return meterNumber;
    }

    public void setMeterNumber(String meterNumber) {
        this.meterNumber = meterNumber;
    }

    public String getRef4() {
        return ref4;
    }

    public void setRef4(String ref4) {
        this.ref4 = ref4;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }
}
