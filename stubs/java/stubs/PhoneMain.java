/*
 * The phone stand-in's start (stubs/start): runs the app under Robolectric with Phone around it, and
 * takes Phone's commands on standard input, one a line, until "quit" or the end of the input.
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneMain {
	@Rule
	public Phone phone = new Phone();

	public static void main(String[] args) throws IOException {
		// the app's own output goes to target/logcat.txt, as a phone's goes to its log
		PrintStream terminal = System.out;
		PrintStream logcat = new PrintStream(new FileOutputStream("target/logcat.txt"), true, StandardCharsets.UTF_8);
		System.setProperty("phone.console", "true");
		System.setOut(logcat);
		System.setErr(logcat);
		Result result = JUnitCore.runClasses(PhoneMain.class);
		result.getFailures().forEach(failure -> terminal.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		BlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					input.add(line);
				}
			} catch (IOException e) {
				// end of input
			}
			input.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String command = input.poll(50, TimeUnit.MILLISECONDS);
			if (command == null || command.isBlank()) {
				phone.pump();
			} else if (command.trim().equals("quit")) {
				break;
			} else {
				phone.say("> " + command);
				try {
					phone.execute(command);
				} catch (Exception | AssertionError e) {
					phone.say("error: " + e);
				}
			}
		}
	}
}
