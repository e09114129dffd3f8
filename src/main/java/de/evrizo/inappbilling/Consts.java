package de.evrizo.inappbilling;

public class Consts {

    /**
     * The purchase states the store reports, in the order of its numbers.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED;

        /**
         * A number the store reports beyond these (a refund) counts as CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            return index >= 0 && index < values.length ? values[index] : CANCELED;
        }
    }
}
