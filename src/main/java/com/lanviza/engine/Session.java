/*
 * Holds per-session state: the token, a RestClient for the events endpoint, a named Timer, a
 * network flag, a web URL and the latest screen image. init must run before getRestClient or
 * getRecorderTimer return anything but null. The image is stored either as a Bitmap or as raw
 * PixelsData, and getCurrentBitmapCopy builds its result from the raw data first.
 */
package com.lanviza.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.StringUtils;

import java.util.Timer;

public class Session
{
	/**
	 * Fixed when the class loads, so every session in the process shares the same anonymous value.
	 */
	public static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

	private String token = null;
	private RestClient restClient;
	private Timer recorderTimer;
	private String webUrl;
	private boolean isCorrelationIdSent = false;
	private Bitmap currentBitmap;
	private boolean isNetworkAvailable = true;
	private PixelsData pixelsData;

	public Session ()
	{
	}

	public void init (String token, RestClientFactory restClientFactory, String endpoint)
	{
		this.token = token;
		if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
			endpoint = "http://" + endpoint + "/services/";
		}
		Log.d(Config.TAG, "Using " + StringUtils.clean(endpoint) + " as our endpoint for events");

		this.restClient = restClientFactory.getRestClient(endpoint);
		// Each init creates a new Timer; one from an earlier init is not cancelled here.
		this.recorderTimer = new Timer("lanviza-recorder");
	}

	public String getToken ()
	{
		return token;
	}

	public RestClient getRestClient ()
	{
		return restClient;
	}

	public boolean isNetworkAvailable ()
	{
		return isNetworkAvailable;
	}

	public void setNetworkAvailable (boolean isNetworkAvailable)
	{
		this.isNetworkAvailable = isNetworkAvailable;
	}

	public String getWebUrl ()
	{
		return webUrl;
	}

	public void setWebUrl (String webUrl)
	{
		this.webUrl = webUrl;
	}

	public Timer getRecorderTimer()
	{
		return recorderTimer;
	}

	public Bitmap getCurrentBitmapCopy ()
	{
		// Raw pixel data wins over a stored Bitmap. A copy of its buffer is converted and flipped,
		// so pixelsData keeps the data as it was set.
		if (pixelsData != null) {
			int[] bitmapBuffer = BitmapUtils.makeBigEndianAndFlip(pixelsData.getBitmapBuffer().clone(), pixelsData.getWidth(), pixelsData.getHeight());
			return Bitmap.createBitmap(bitmapBuffer, pixelsData.getWidth(), pixelsData.getHeight(), Bitmap.Config.ARGB_8888);
		} else if (currentBitmap != null) {
			return Bitmap.createBitmap(currentBitmap);
		} else {
			return null;
		}
	}

	/**
	 * Returns this for chaining. If pixelsData is set, it still takes priority over this Bitmap in
	 * getCurrentBitmapCopy.
	 */
	public Session setCurrentBitmap (Bitmap bitmap)
	{
		currentBitmap = bitmap;
		return this;
	}

	/**
	 * Passing null makes getCurrentBitmapCopy fall back to the stored Bitmap.
	 */
	public void setCurrentBitmap(PixelsData pixelsData) {
		this.pixelsData = pixelsData;
	}
}
