/*
 * Collects the outcome of one top-up request as a mutable bean of strings: card details, error
 * fields, status values, a reference number and the amounts charged. Most fields are stored
 * exactly as given, but the fee and total setters parse and reformat their input, so they throw on
 * text that is not a number. Some fields, such as message and errorDetails, are written through
 * setters but read back only by toString.
 */
package sg.selmelio.m1.wallet.card;

public final class TopUpResult {

    /**
     * Fields with no initializer are null as well, so the explicit nulls here change nothing.
     */
    private String cardBalance      = null;
    private String cardCategory     = null;
    private String cardNumber;
    private String cardProductCode  = null;
    private String cardSerial       = null;
    private String cardStatus       = null;

    private String errorCode        = null;
    private String errorDetails     = null;
    private String lastCardNumber   = null;
    private String message          = null;
    private String reason           = null;
    private String result           = null;
    private String responseCode     = null;
    private String status           = null;
    /**
     * topUpAmt is kept exactly as passed, unlike the fee and total, so its format is whatever the
     * caller supplies.
     */
    private String topUpAmt;
    private String topUpFee;
    private String totalAmt;
    private String txRefNo          = null;
    private String ycsStatusUrl     = null;

    public final String getCardBalance() {
        return cardBalance;
    }

    public final String getCardCategory() {
        return cardCategory;
    }

    public final String getCardNumber() {
        return cardNumber;
    }

    public final String getCardProductCode() {
        return cardProductCode;
    }

    public final String getCardSerial() {
        return cardSerial;
    }

    public final String getCardStatus() {
        return cardStatus;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getLastCardNumber() {
        return lastCardNumber;
    }

    public final String getStatus() {
        return status;
    }

    public final String getTopUpAmt() {
        return topUpAmt;
    }

    public final String getTopUpFee() {
        return topUpFee;
    }

    public final String getTotalAmt() {
        return totalAmt;
    }

    public final String getTxRefNo() {
        return txRefNo;
    }

    public final void setCardBalance(String cardBalance) {
        this.cardBalance = cardBalance;
    }

    public final void setCardCategory(String cardCategory) {
        this.cardCategory = cardCategory;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final void setCardProductCode(String cardProductCode) {
        this.cardProductCode = cardProductCode;
    }

    public final void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public final void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public final void setLastCardNumber(String lastCardNumber) {
        this.lastCardNumber = lastCardNumber;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setTopUpAmt(String topUpAmt) {
        this.topUpAmt = topUpAmt;
    }

    public final void setTopUpFee(String topUpFee) {
        // Float.valueOf throws NumberFormatException on text that is not a number and
        // NullPointerException on null. Values of 1 or more are rounded to two decimals, so "1.5"
        // gives "1.50"; smaller values only get a "0" prefix, so ".75" gives "0.75".
        float f = Float.valueOf(topUpFee);
        this.topUpFee = ((f >= 1) ? String.format("%.2f", f) : ("0" + topUpFee));
    }

    public final void setTotalAmt(String totalAmt) {
        // Always rounded to two decimals: "12" gives "12.00" and "3.456" gives "3.46"; the same
        // parse exceptions apply as for the fee.
        float f = Float.valueOf(totalAmt);
        this.totalAmt = String.format("%.2f", f);
    }

    public final void setTxRefNo(String txRefNo) {
        this.txRefNo = txRefNo;
    }

    public final void setYcsStatusUrl(String ycsStatusUrl) {
        this.ycsStatusUrl = ycsStatusUrl;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": errorCode=" + errorCode + ", errorDetails=" + errorDetails + ", txRefNo=" + txRefNo + ", cardStatus=" + cardStatus + ", cardBalance="
                + cardBalance + ", topUpAmt=" + topUpAmt + ", topUpFee=" + topUpFee + ", totalAmt=" + totalAmt + ", lastCardNumber=" + lastCardNumber + ", message=" + message + ", status="
                + status + ", reason=" + reason + ", result=" + result);
    }

}
