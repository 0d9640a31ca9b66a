import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

// The sketch as main starts it, with the stand-in board of stubs/ fed through standard input
public class NuScope3_5_pongTest {
	/**
	 * Whatever is written here becomes the stub board's standard input, one sample line per read.
	 */
	static PipedOutputStream board = new PipedOutputStream();
	static NuScope3_5_pong sketch;

	@BeforeClass
	public static void start() throws Exception {
		// Must come before main, because the stub HIDDevice opens its reader on System.in when it
		// is created.
		System.setIn(new PipedInputStream(board));
		NuScope3_5_pong.main(new String[0]);
		await(() -> {
			for (Frame f : Frame.getFrames())
				for (Component c : ((JFrame) f).getContentPane().getComponents())
					if (c instanceof NuScope3_5_pong) sketch = (NuScope3_5_pong) c;
			// More than two frames means draw is running, not only setup.
			return sketch != null && sketch.frameCount > 2;
		});
	}

	static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	// Send sample lines to the board and wait until they have arrived
	static void send(String lines, BooleanSupplier arrived) throws Exception {
		board.write(lines.getBytes());
		board.flush();
		await(arrived);
	}

	// Run the sketch's draw() once
	static void frame() throws Exception {
		// Read before redraw, so only a frame drawn after this call counts.
		int f = sketch.frameCount;
		sketch.redraw();
		await(() -> sketch.frameCount > f);
	}

	@Test
	public void startsConnectedAndDraws() {
		assertEquals(700, sketch.width);
		assertEquals(650, sketch.height);
		assertEquals(1, sketch.ToPic.PowerOn);
		assertEquals(1, sketch.ToPic.NumDataPoints);
		assertEquals(5333, sketch.ToPic.SampleRate);
		assertTrue(sketch.picConnected);
		assertEquals(580, sketch.wildcat.width);
		assertEquals(38, sketch.font.getSize());
	}

	@Test
	public void exchangeUnescapesSamples() throws Exception {
		send("525 300\n", () -> sketch.posY1 == 525 && sketch.posY2 == 300);	// 525 is 0x20D: its low byte is escaped
		// Command bytes 0x0D go out escaped: the board echoes the number of points asked for
		sketch.ToPic.NumDataPoints = 0x0D0D;
		send("1\n2\n", () -> sketch.ToPic.gotNumDataPoints == 0x0D0D);
		sketch.ToPic.NumDataPoints = 1;
		send("3\n4\n", () -> sketch.posY1 == 4);
	}

	@Test
	public void badLineIsPassedOver() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so the sketch's message is in the buffer before it is checked.
		System.setOut(new PrintStream(printed, true));
		try {
			// The stub throws IOException on the first line, and 1000 arriving shows that reading
			// carried on.
			send("not numbers\n1000\n", () -> sketch.posY1 == 1000);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Cannot Read From Device"));
	}

	@Test
	public void playBouncesScoresAndTraces() throws Exception {
		sketch.noLoop();
		// Lets a draw already under way finish, so each frame() waits on its own draw.
		Thread.sleep(200);
		// Channel A maps to the paddle: 1023 at the top, 512 at the bottom
		sketch.posY1 = 1023;
		frame();
		assertEquals(sketch.paddle_height, sketch.dataA[sketch.width - 1]);
		sketch.posY1 = 512;
		frame();
		assertEquals(sketch.height - sketch.paddle_height, sketch.dataA[sketch.width - 1]);

		// A ball reaching the paddle in its path bounces back: +5
		sketch.posY1 = 768;
		sketch.ball_x = 646;
		sketch.ball_y = 325;
		sketch.ball_dir = 1;
		sketch.score = 0;
		frame();
		assertEquals(-1, sketch.ball_dir, 0);
		assertEquals(5, sketch.score);

		// A ball passing the right edge costs 20 and comes back from the left
		sketch.ball_x = 724;
		sketch.ball_dir = 1;
		frame();
		// 5 from the bounce, minus 20, gives -15.
		assertEquals(-15, sketch.score);
		assertTrue(sketch.ball_x < 0);
	}
}
