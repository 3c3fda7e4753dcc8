import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the host's part: page parameters, a document base on a loopback HTTP server, and a shown
// Frame that holds the applet.
public class SimpleAliveCounterTest {

    private static final int W = 120, H = 24;
    private static final Color BG = Color.decode("#336699"), FG = Color.decode("#FFFFFF");
    private static final Font FONT = new Font("Dialog", Font.BOLD, 14);

    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private Frame frame;
    private SimpleAliveCounter applet;

    @Before
    public void startHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            requests.merge(exchange.getRequestURI().toString(), 1, Integer::sum);
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        URL page = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
        Map<String, String> params = Map.of("COUNTER", "counter.txt", "COUNTERURL", "counter.txt?start",
                "BGCOLOR", "#336699", "TEXT", "#FFFFFF", "FONT", "Dialog;1;14", "COPYRIGHT", "(c) example");
        applet = new SimpleAliveCounter();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return page; }
            public URL getCodeBase() { return page; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        frame = new Frame();
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, W, H);
        frame.setSize(200, 100);
        frame.setVisible(true);
    }

    @After
    public void stopHost() {
        applet.destroy();
        frame.dispose();
        server.stop(0);
    }

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, W, H, null, 0, W);
    }

    private static int[] drawn(Consumer<Graphics> painter) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        painter.accept(img.getGraphics());
        return pixels(img);
    }

    private int[] counterAt(long value) {
        return drawn(new SimpleCounter(applet, value, applet.getSize(), BG, FG, FONT)::drawCounter);
    }

    private Object field(String name, Object value) throws Exception {
        Field f = SimpleAliveCounter.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(applet, value);
        }
        return f.get(applet);
    }

    // Starts the polling behind the licence check, which init() left in force.
    private Thread poll() throws Exception {
        field("_stop", false);
        Thread thread = new Thread(applet);
        thread.start();
        return thread;
    }

    private void awaitShown(long value) throws Exception {
        int[] expected = counterAt(value);
        for (int i = 0; i < 100 && !Arrays.equals(expected, drawn(applet::paint)); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(expected, drawn(applet::paint));
    }

    @Test
    public void startWithoutCopyrightRequestsCounterUrlOnceAndShowsBackground() throws Exception {
        files.put("/counter.txt", "5");
        applet.init();
        ((Thread) field("_thread", null)).join(5000);

        assertEquals(Integer.valueOf(1), requests.get("/counter.txt?start"));
        assertNull(requests.get("/counter.txt"));
        int[] box = drawn(applet::paint);
        int[] background = new int[box.length];
        Arrays.fill(background, BG.getRGB());
        assertArrayEquals(background, box);
    }

    @Test
    public void liveCounterShowsEachValueUntilDestroyed() throws Exception {
        files.put("/counter.txt", "5\n");
        applet.init();
        Thread thread = poll();
        awaitShown(5);
        files.put("/counter.txt", "7");
        awaitShown(7);

        applet.destroy();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void drawCounterWalksThroughEachValueToTheTarget() throws Exception {
        SimpleCounter counter = new SimpleCounter(applet, 100, applet.getSize(), BG, FG, FONT);
        counter.setCounter(103);
        // the applet's paint shows the value reached so far and leaves the walk to the polling thread
        field("_counter", counter);
        assertArrayEquals(counterAt(100), drawn(applet::paint));
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        List<int[]> frames = new ArrayList<>();
        counter.drawCounter(new DebugGraphics(img.getGraphics()) {
            public boolean drawImage(Image i, int x, int y, ImageObserver o) {
                boolean done = super.drawImage(i, x, y, o);
                frames.add(pixels(img));
                return done;
            }
        });

        assertEquals(3, frames.size());
        for (int step = 0; step < 3; step++) {
            assertArrayEquals(counterAt(101 + step), frames.get(step));
        }
    }

    @Test
    public void receiverReadsWholeBodyOrKeepsTheError() {
        files.put("/dir/data.txt", "12\n34\n");
        Receiver found = new Receiver(applet, "dir/data.txt");
        assertEquals("12\n34\n", found.getContent());

        Receiver missing = new Receiver(applet, "dir/missing.txt");
        assertNull(missing.getContent());
        assertTrue(missing.getError() instanceof FileNotFoundException);
    }

    @Test
    public void pollingEndsWhenCounterFileCannotBeUsed() throws Exception {
        applet.init();
        Thread unreadable = poll();
        unreadable.join(3000);
        assertFalse(unreadable.isAlive());

        // text that is not a plain number ends the polling too
        files.put("/counter.txt", "5 visits");
        Thread unparsable = poll();
        unparsable.join(3000);
        assertFalse(unparsable.isAlive());
    }
}
