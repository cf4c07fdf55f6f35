/*
 * Stand-in for a GP58 receipt printer on the far end of an SPP socket: answers GS I 67 (transmit printer
 * ID) with "_GP58" and a NUL, and prints everything else it receives as "printer: ..." lines: GBK text,
 * ESC/FS/GS commands and other control bytes in hex, a bit image (ESC *) by its size.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Printer extends Thread {
	/** The paper, a line each, until the phone shows it */
	public static final Queue<String> paper = new ConcurrentLinkedQueue<>();

	private final InputStream in;
	private final OutputStream back;
	private final StringBuilder line = new StringBuilder();
	private final ByteArrayOutputStream text = new ByteArrayOutputStream();
	private int lastControl = -1;
	private int run = 0;

	Printer(InputStream in, OutputStream back) {
		this.in = in;
		this.back = back;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b == '\n') {
					control();
					text();
					paper.add("printer: " + line);
					line.setLength(0);
				} else if (b == 0x1B || b == 0x1C || b == 0x1D) {
					command(b, in.read(), in.read());
				} else if (b < 0x20 || b == 0x7F) {
					text();
					if (b == lastControl) {
						run++;
					} else {
						control();
						lastControl = b;
						run = 1;
					}
				} else {
					control();
					text.write(b);
				}
			}
		} catch (IOException closed) {
			// the app closed the socket
		}
	}

	private void command(int b, int c, int n) throws IOException {
		text();
		control();
		if (b == 0x1D && c == 'I' && n == 67) {
			back.write(new byte[] {'_', 'G', 'P', '5', '8', 0});
			back.flush();
		} else if (b == 0x1B && c == '*') {
			int low = in.read(), high = in.read();
			int size = (low + high * 256) * (n >= 32 ? 3 : 1);
			in.readNBytes(size);
			line.append(String.format("[1B 2A %02X %02X %02X +%d bytes of image]", n, low, high, size));
		} else {
			line.append(String.format("[%02X %02X %02X]", b, c, n));
		}
	}

	private void text() {
		line.append(new String(text.toByteArray(), Charset.forName("GBK")));
		text.reset();
	}

	private void control() {
		if (run > 0) {
			line.append(String.format(run == 1 ? "[%02X]" : "[%02X x%d]", lastControl, run));
		}
		lastControl = -1;
		run = 0;
	}
}
