package de.evrizo.inappbilling.items;

public enum ProductsCode {
    SKYPE, BEEP, NOADS, OTR
}
