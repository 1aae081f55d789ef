/*
 * Checks that images loaded through Function's set*Map helpers are kept in CUApplication's cache,
 * shared by tag, and recycled once every tag holding them has let go. A local HTTP server serves
 * one 128 by 64 PNG and counts its hits. Each test gets its own URL through a nanoTime file name,
 * so a cache entry left by another test cannot match it. waitForBitmap polls the main looper until
 * the image view gets a drawable.
 */
package com.ralbevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tagged image cache of CUApplication, filled by Function.set*Map from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	private HttpServer server;
	private String url;
	/**
	 * A load served from the cache adds no hit.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + System.nanoTime() + ".png";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void bitmapSharedByTwoTagsIsFreedAfterBoth() throws Exception {
		CUApplication app = (CUApplication) RuntimeEnvironment.getApplication();
		ImageView a = new ImageView(app);
		ImageView b = new ImageView(app);

		Function.setZFMap(app, "screenA", a, url, 32);
		Bitmap bm = waitForBitmap(a);
		// The 128-pixel-wide source is scaled to the requested 32.
		assertEquals(32, bm.getWidth());

		Function.setZFMap(app, "screenB", b, url, 32);
		// The second tag gets the same Bitmap object and causes no second download.
		assertSame(bm, ((BitmapDrawable) b.getDrawable()).getBitmap());
		assertEquals(1, hits.get());

		// The cache key is "zf_32_" plus the URL; removing it for screenA leaves the bitmap alive
		// while screenB still holds it.
		new AsyncImageLoader(app, "screenA").removeImageCache("zf_32_" + url);
		assertFalse(bm.isRecycled());
		new AsyncImageLoader(app, "screenB").removeImageCache("zf_32_" + url);
		assertTrue(bm.isRecycled());

		ImageView c = new ImageView(app);
		Function.setZFMap(app, "screenA", c, url, 32);
		// A new load after both tags let go gives a fresh bitmap, not the recycled one.
		assertFalse(waitForBitmap(c).isRecycled());

		// After clearCache the same URL still loads at the requested width.
		app.clearCache();
		ImageView d = new ImageView(app);
		Function.setZFMap(app, "screenA", d, url, 32);
		assertEquals(32, waitForBitmap(d).getWidth());
	}

	@Test
	public void circleAndCroppedMapsHaveTheRequestedSize() throws Exception {
		CUApplication app = (CUApplication) RuntimeEnvironment.getApplication();
		ImageView round = new ImageView(app);
		ImageView wide = new ImageView(app);
		Function.setCircleMap(app, "personal", round, url, 40);
		Function.setCKMap(app, "personal", wide, url, 60, 20);
		Bitmap r = waitForBitmap(round);
		Bitmap w = waitForBitmap(wide);
		assertEquals(40, r.getWidth());
		// The circle map is square at the given size; the cropped map takes both its width and its
		// height as given.
		assertEquals(40, r.getHeight());
		assertEquals(60, w.getWidth());
		assertEquals(20, w.getHeight());
	}

	private static Bitmap waitForBitmap(ImageView iv) throws InterruptedException {
		// Up to 250 tries of 20 ms each, about five seconds, before the assert fails.
		for (int i = 0; i < 250 && iv.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(iv.getDrawable());
		return ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}
}
