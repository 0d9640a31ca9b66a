// Stand-in for javahidapi and one NUScope board: it takes the sketch's commands and
// answers each read with the next line of standard input ("A B" or "A", 0-1023).
package com.codeminders.hidapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HIDDevice {
	static final String PRODUCT = "NUScope (stand-in board)";

	BufferedReader samples = new BufferedReader(new InputStreamReader(System.in));
	int power, points;			// From the last command received

	/**
	 * Does nothing here, while javahidapi switches the device to blocking reads.
	 */
	public void enableBlocking() {
	}

	public String getProductString() {
		return PRODUCT;
	}

	// Packet: report id, N, 0x0D 0x00, command bytes with 0x0D sent as 0x0D 0x0D, 0x0D 0xFF (at N)
	public int write(byte[] packet) {
		byte[] command = new byte[packet.length];
		int n = 0;
		for (int i = 4; i < packet[1] - 1; i++) {
			if (packet[i] == 13) i++;	// Drop the escaping flag byte
			command[n++] = packet[i];
		}
		power = (command[0] >> 6) & 1;
		points = ((command[1] & 0xff) << 8) + (command[2] & 0xff);
		return packet.length;
	}

	public int read(byte[] buffer) throws IOException {
		String line = samples.readLine();
		if (line == null) {
			// End of input: send nothing more, as a blocking read with no data
			try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { throw new IOException(e); }
		}
		int a, b;
		try {
			String[] ab = line.trim().split("\\s+");
			a = Integer.parseInt(ab[0]);
			b = ab.length > 1 ? Integer.parseInt(ab[1]) : 0;
		} catch (NumberFormatException e) {
			throw new IOException("Not a sample line: " + line);
		}
		// Power, power usage, count, frequency, number of points, A and B low bytes, A and B bits 8-9
		byte[] reply = { (byte) power, 0, 0, 0, 0, 0, 0, (byte) (points >> 8), (byte) points,
			(byte) a, (byte) b, (byte) ((a >> 8 & 3) << 2 | (b >> 8 & 3)) };
		int n = 1;
		buffer[n++] = 13;
		buffer[n++] = 0;
		for (byte x : reply) {
			if (x == 13) buffer[n++] = 13;	// Escape 0x0D
			buffer[n++] = x;
		}
		buffer[n++] = 13;
		buffer[n++] = (byte) 255;
		buffer[0] = (byte) n;		// Count, this byte included
		return n;
	}
}
