package de.evrizo.im.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a MIME multipart body part by part. The boundary is taken from the body's first
 * "--boundary" line, since only the stream is given, not the Content-Type.
 */
public class SimpleMimeReader {

	private final InputStream in;
	private byte[] delimiter;
	private boolean dataPending;
	private boolean finished;
	private String partHeader;

	public SimpleMimeReader(InputStream in) {
		this.in = new BufferedInputStream(in);
	}

	/**
	 * Moves to the next part and reads its headers; false after the closing boundary.
	 */
	public boolean nextPart() throws IOException {
		if (finished) {
			return false;
		}
		if (delimiter == null) {
			String line = readLine();
			while (line != null && !line.startsWith("--")) {
				line = readLine();
			}
			if (line == null) {
				finished = true;
				return false;
			}
			delimiter = ("\r\n" + line).getBytes("ISO-8859-1");
		} else {
			if (dataPending) {
				readData();
			}
			String rest = finished ? null : readLine();
			if (rest == null || rest.startsWith("--")) {
				finished = true;
				return false;
			}
		}
		StringBuilder headers = new StringBuilder();
		String line;
		while ((line = readLine()) != null && line.length() > 0) {
			headers.append(line).append("\r\n");
		}
		partHeader = headers.toString();
		dataPending = true;
		return true;
	}

	public String getPartHeader() {
		return partHeader;
	}

	public byte[] getPartDataAsBytes() throws IOException {
		return dataPending ? readData() : new byte[0];
	}

	/**
	 * The value of the named header (case ignored) in a part's headers, or null.
	 */
	public static String getHeaderValue(String headers, String name) {
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/** Reads the part data up to the next boundary, which is consumed too. */
	private byte[] readData() throws IOException {
		dataPending = false;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			data.write(b);
			if (b == delimiter[delimiter.length - 1] && data.size() >= delimiter.length) {
				byte[] bytes = data.toByteArray();
				if (Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - delimiter.length, bytes.length), delimiter)) {
					return Arrays.copyOf(bytes, bytes.length - delimiter.length);
				}
			}
		}
		finished = true;
		return data.toByteArray();
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
