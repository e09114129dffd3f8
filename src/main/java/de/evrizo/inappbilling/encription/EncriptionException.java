/*
 * Checked exception type for the encription package, with an optional message.
 */
package de.evrizo.inappbilling.encription;

public class EncriptionException extends Exception
{
    public EncriptionException()
    {
        super();
    }

    public EncriptionException(String s)
    {
        super(s);
    }
}
