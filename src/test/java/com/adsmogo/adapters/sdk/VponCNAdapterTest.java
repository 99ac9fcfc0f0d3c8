package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoAdapterFactory;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.listener.AdsMogoCoreListener;
import com.adsmogo.model.obj.Ration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ads, and the example of how the AdsMogo core drives the Vpon adapter plug-in: in an activity it
 * builds the layout, a ration with the licence key, the adapter and a core listener, calls
 * handle(), and reports what the core received.
 */
@RunWith(RobolectricTestRunner.class)
public class VponCNAdapterTest {

	/** The core's part: what it received from the adapter, one line a call. */
	private static List<String> runCore(String key) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsMogoLayout layout = new AdsMogoLayout(activity, "appid", false);
		Ration ration = new Ration();
		ration.key = key;
		final List<String> received = new ArrayList<String>();
		VponCNAdapter adapter = new VponCNAdapter(layout, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
			@Override
			public void requestAdSuccess(ViewGroup adView, int type) {
				adView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				received.add("success " + type + " " + adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight()
						+ (adView.getParent() == null ? "" : " in layout"));
			}

			@Override
			public void requestAdFail(ViewGroup adView) {
				received.add("fail");
			}
		});
		adapter.handle();
		shadowOf(Looper.getMainLooper()).idle();
		adapter.requestTimeOut();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMEOUT_MS + 1000));
		return received;
	}

	@Test
	public void anAdWithAKeyReachesTheCoreOnceSizedForTheScreen() {
		assertEquals("[success 30 320x48 in layout]", runCore("vpon-key").toString());
		RuntimeEnvironment.setQualifiers("w600dp-h900dp");
		assertEquals("[success 30 480x72 in layout]", runCore("vpon-key").toString());
		RuntimeEnvironment.setQualifiers("w800dp-h1200dp");
		assertEquals("[success 30 720x108 in layout]", runCore("vpon-key").toString());
	}

	@Test
	public void anEmptyKeyFailsOnce() {
		assertEquals("[fail]", runCore("").toString());
	}

	@Test
	public void loadingTheAdapterRegistersItsType() throws Exception {
		Class.forName(VponCNAdapter.class.getName());
		assertTrue(AdsMogoAdapterFactory.getLoadedMap().get(30));
	}
}
