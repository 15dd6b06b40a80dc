/*
 * Runs its own test through JUnitCore so that MainActivity can be started under Robolectric from a
 * plain main method. The deep link passes from main to the test in the start.link system property,
 * where empty means a launcher start. Failures are printed with their traces and give exit status
 * 1.
 */
package com.sydavan.kfctaiwanapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric, from the launcher or from the deep link given as the argument, and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// Makes Robolectric instrument the Android jars at run time instead of using
		// pre-instrumented ones.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.link", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		String link = System.getProperty("start.link", "");
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf(MainActivityTest.page(activity));
		System.out.println("loaded: " + web.getLastLoadedUrl());
		System.out.println("user agent: " + activity.oWebView.getSettings().getUserAgentString());
		System.out.println("bridge jsobject: " + web.getJavascriptInterface("jsobject"));
		// Drains every Intent the activity started, in order, printing each in intent URI form.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
