/*
 * Drives ResourceManager's download queue end to end: a JDK HttpServer on an ephemeral loopback
 * port answers every path, records each request path in arrival order, can park "/hold" requests
 * until the test hands out permits, and raises a cancel flag as soon as "/big" is asked for. The
 * queue tests read the recorded order and the flag, while the image test goes to the replacement
 * server's host instead. The last test only swaps the shadowed active network and watches both
 * ResourceManager's answers and an open sign-up screen.
 */
package fr.fentefen.android.tools.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.SignUpActivity;
import fr.melvono.musicme.host.Host;

/**
 * ResourceManager's download queue (against the replacement server and a small server of the test's
 * own on the same loopback address), and its connection state as the screens watch it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	private Application mApp;
	private HttpServer mServer;
	/** Paths asked of the test's server, in order. */
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Each "/hold" request waits for a permit. */
	private final Semaphore mHolds = new Semaphore(0);
	/**
	 * Set by the server thread once "/big" arrives, and read back by the cancel test's listener,
	 * so the cancellation can only happen after the response has started.
	 */
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	@Before
	public void setUp() throws Exception {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and the backlog is 8. The address comes from
		// "stubserver.address" when set, so url() always points at whatever address was actually
		// bound.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1")), 0), 8);
		mServer.createContext("/", pExchange -> {
			String lPath = pExchange.getRequestURI().getPath();
			mRequests.add(lPath);
			if (lPath.startsWith("/hold")) {
				// Blocks this handler thread until a permit is released; the request is already in
				// mRequests, which is how the priority test knows the worker has been taken.
				mHolds.acquireUninterruptibly();
			}
			if (lPath.equals("/big")) {
				mCancelled.set(true);
			}
			// One million bytes for "/big" keeps the download running across several cancellation
			// polls; every other path gets 100 bytes.
			byte[] lBody = new byte[lPath.equals("/big") ? 1000000 : 100];
			pExchange.sendResponseHeaders(200, lBody.length);
			try (OutputStream lOut = pExchange.getResponseBody()) {
				// Writing fails once the client has abandoned a cancelled download, and that
				// failure is swallowed so the handler ends quietly.
				lOut.write(lBody);
			} catch (java.io.IOException e) {
				// The client went away
			}
		});
		// A cached pool gives each request its own thread, so a parked "/hold" handler never stops
		// the other paths from being answered.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	@After
	public void tearDown() {
		// Frees any handler still parked on a hold, including one a test never released, before
		// the server stops without a grace period.
		mHolds.release(10);
		mServer.stop(0);
	}

	private String url(String pPath) {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + pPath;
	}

	@Test
	public void imageTaskGivesItsFileToItsListenerOnTheMainThread() {
		Listener lListener = new Listener();
		// This URL goes to the replacement server rather than the test's own, and the listener is
		// called with the descriptor's file name.
		ResourceManager.addTask(new ResourceDescriptor("http://mobile.streaming.example/img/album/3760001000011.png?w=120", "album_3760001000011"),
				ResourceManager.getCurrentMaxPriority(), lListener);
		assertTrue(Host.waitUntil(() -> lListener.mSucceeded.size() > 0, 10000));
		assertEquals("album_3760001000011", lListener.mSucceeded.get(0).getFileName());
		assertTrue(lListener.mOnMainThread);
		// The bitmap is read back by file name and scaled to COVER_SIZE_LIST on both sides, so its
		// width must equal that dimension in pixels.
		Bitmap lBitmap = ResourceManager.getScaledBitmap("album_3760001000011", R.dimen.COVER_SIZE_LIST, R.dimen.COVER_SIZE_LIST);
		assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.COVER_SIZE_LIST), lBitmap.getWidth());
	}

	@Test
	public void higherPriorityRunsBeforeWaitingLowerOnes() {
		// Both workers held
		ResourceManager.addTask(new ResourceDescriptor(url("/hold1"), "hold1"), ResourceManager.getCurrentMaxPriority(), null);
		ResourceManager.addTask(new ResourceDescriptor(url("/hold2"), "hold2"), ResourceManager.getCurrentMaxPriority(), null);
		// Waiting until both held requests have reached the server guarantees that the next three
		// tasks sit in the queue instead of starting straight away.
		assertTrue(Host.waitUntil(() -> mRequests.size() == 2, 10000));
		ResourceManager.addTask(new ResourceDescriptor(url("/low1"), "low1"), ResourceManager.getCurrentMinPriority(), null);
		ResourceManager.addTask(new ResourceDescriptor(url("/low2"), "low2"), ResourceManager.getCurrentMinPriority(), null);
		// Added last but at the top priority, so it must overtake the two low tasks queued before
		// it.
		ResourceManager.addTask(new ResourceDescriptor(url("/high"), "high"), ResourceManager.getCurrentMaxPriority(), null);
		// A single permit frees one worker; it then drains the queue alone, in the order high,
		// low1, low2, while the other hold stays parked until tearDown.
		mHolds.release();
		assertTrue(Host.waitUntil(() -> mRequests.size() == 5, 10000));
		// Only the last three entries are checked, because hold1 and hold2 may arrive in either
		// order.
		assertEquals(List.of("/high", "/low1", "/low2"), mRequests.subList(2, 5));
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		AtomicInteger lPolls = new AtomicInteger();
		Listener lListener = new Listener() {
			@Override
			public boolean isDownloadCancelled(DownloadTask pTask) {
				// Counts the polls, so the wait below can require that the download kept checking
				// after the flag was raised.
				lPolls.incrementAndGet();
				return mCancelled.get();
			}
		};
		ResourceManager.addTask(new ResourceDescriptor(url("/big"), "big"), ResourceManager.getCurrentMaxPriority(), lListener);
		File lTemp = new File(mApp.getFilesDir(), "temp_big");
		// Done when the server has flagged "/big", the listener has been polled more than once,
		// and no "temp_big" file remains in the files directory.
		assertTrue(Host.waitUntil(() -> mCancelled.get() && lPolls.get() > 1 && !lTemp.exists(), 10000));
		// Gives any late success or failure callback half a second to arrive before asserting that
		// none did.
		Host.run(500);
		assertFalse(ResourceManager.isFileAvailable("big"));
		assertTrue(lListener.mSucceeded.isEmpty() && !lListener.mFailed);
	}

	@Test
	public void connectionStateFollowsTheNetwork() {
		ConnectivityManager lManager = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(lManager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
		// Connected Wi-Fi reads as 2, connected mobile as 1, and no connection as 0.
		assertEquals(2, ResourceManager.getConnectionType());
		// A screen that needs the network, watching it
		Activity lSignUp = Host.startActivity(new Intent(mApp, SignUpActivity.class));
		shadowOf(lManager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
		assertEquals(1, ResourceManager.getConnectionType());
		// Gives the open sign-up screen 1.5 s on mobile data, during which it must stay open.
		Host.run(1500);
		assertFalse(lSignUp.isFinishing());
		shadowOf(lManager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		assertFalse(ResourceManager.isConnectionAvailable());
		assertEquals(0, ResourceManager.getConnectionType());
		// Once the network is disconnected, the sign-up screen has to finish by itself within 3 s.
		assertTrue(Host.waitUntil(() -> lSignUp.isFinishing(), 3000));
	}

	private static NetworkInfo network(int pType, NetworkInfo.State pState) {
		// No detailed state, subtype 0 and marked available; only the type and the state vary
		// between calls.
		return ShadowNetworkInfo.newInstance(null, pType, 0, true, pState);
	}

	/**
	 * Collects the callbacks for the assertions; mOnMainThread starts true and is ANDed on each
	 * success, so a single call off the main looper leaves it false for good.
	 */
	private static class Listener implements IDownloadFinishedListener {
		final List<DownloadTask> mSucceeded = new ArrayList<DownloadTask>();
		boolean mFailed;
		boolean mOnMainThread = true;

		public void onDownloadingFinished() {
		}

		public void onDownloadTaskSuccessful(DownloadTask pTask) {
			mOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
			mSucceeded.add(pTask);
		}

		public void onDownloadTaskFailed(DownloadTask pTask) {
			mFailed = true;
		}

		public boolean isDownloadCancelled(DownloadTask pTask) {
			return false;
		}
	}
}
