package com.example.clientapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtazo.RESTLayer.cache.persistence.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.AggregatorStandIn;
import standin.WithingsStandIn;

/**
 * The start, not a test: starts the aggregator and Withings stand-ins on loopback with the sample
 * data, maps the Withings hosts to the latter, points AG_ENTRY_POINT at the former, launches
 * MainActivity under Robolectric, prints the texts on the screen and saves its screenshot as
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AggregatorStandIn aggregator = AggregatorStandIn.start(0, "stubs/aggregator-data.json");
		System.out.println("Aggregator stand-in on " + aggregator.baseUrl());
		WithingsStandIn withings = WithingsStandIn.start(0, "stubs/withings-data.json");
		WithingsHosts.install(withings.port());
		System.out.println("Withings stand-in on http://127.0.0.1:" + withings.port());
		new Settings(RuntimeEnvironment.getApplication())
				.newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, aggregator.baseUrl(), "");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen texts:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		aggregator.stop();
		withings.stop();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			if (!text.equals("[null]"))
				System.out.println("  " + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
