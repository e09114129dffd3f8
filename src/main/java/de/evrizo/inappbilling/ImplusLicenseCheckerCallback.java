package de.evrizo.inappbilling;

/**
 * Callback to receive the results from {@link ImplusLicenseChecker}. Provides methods for
 * both received responses as well as error conditions.
 */
public interface ImplusLicenseCheckerCallback {
	/**
	 * Call indicates that the response from the licensing service was received.
	 *
	 * @param responce  the signed response data
	 * @param signature the signature of the response data
	 */
	public void responseReceived(String responce, String signature);


	/**
	 * Call indicates that an error condition occured during the license check
	 * process. The application should handle this in an appropriate manner.
	 */
	public void errorOcures(int code);

}
