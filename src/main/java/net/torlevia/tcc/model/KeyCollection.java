/*
 * A serializable bean with four fields and a Long id, accessed only through getters and setters
 * that neither check nor convert values. The payment-confirmed date is kept as a plain String and
 * is never parsed here.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class KeyCollection implements Serializable {

    private String paymentConfirmedBy;
    private String paymentConfirmedDate;
    private boolean receiveUpdateOnPaymentConfirmation;
    private String status;

    /**
     * A boxed Long, so it stays null until set. The boolean field instead starts as false.
     */
    private Long id;

    public KeyCollection() {
    }

    public Long getId() {
        return id;
    }

    public String getPaymentConfirmedBy() {
        return paymentConfirmedBy;
    }

    public String getPaymentConfirmedDate() {
        return paymentConfirmedDate;
    }

    public String getStatus() {
        return status;
    }

    public boolean isReceiveUpdateOnPaymentConfirmation() {
        return receiveUpdateOnPaymentConfirmation;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPaymentConfirmedBy(String paymentConfirmedBy) {
        this.paymentConfirmedBy = paymentConfirmedBy;
    }

    public void setPaymentConfirmedDate(String paymentConfirmedDate) {
        this.paymentConfirmedDate = paymentConfirmedDate;
    }

    public void setReceiveUpdateOnPaymentConfirmation(boolean receiveUpdateOnPaymentConfirmation) {
        this.receiveUpdateOnPaymentConfirmation = receiveUpdateOnPaymentConfirmation;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
