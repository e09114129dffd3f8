/*
 * Exposes one custom permission name as a constant in a nested permission class.
 */
package de.evrizo.implusfull;

public final class Manifest
{

	public static final class permission
	{
		public static final String C2D_MESSAGE = "de.evrizo.implusfull.permission.C2D_MESSAGE";
	}

}
