/*
 * Pulls sleep summaries from the "WITHINGS" device source through DeviceManager on a repeating
 * alarm, uploads new nights as events through UserManager and caches recent nights in EventsDB.
 * The static start and stop methods arm and cancel an alarm aimed at DGHSleepServiceAlarmReceiver,
 * and the service's onHandleIntent performs one fetch per delivered intent. The device callback
 * turns the JSON summary into five events per night newer than a stored timestamp mark; a
 * successful upload advances that mark. The fields bError and sLog carry the run's outcome from
 * the callbacks to the toast shown in onDestroy.
 */
package com.example.clientapp.dgh;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.CacheUpdateInfo;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.devices.DefaultDeviceCallback;
import com.valtazo.devices.DeviceManager;
import com.valtazo.devices.IConsequences;
import com.valtazo.devices.IDevice;
import com.valtazo.devices.Utils;
import com.valtazo.withings.DataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, each intent is handled in onHandleIntent on one worker thread, one at a
 * time, and the service stops itself once its queue is empty.
 */
public class DGHSleepMeasurementService extends IntentService {
	public DGHSleepMeasurementService() {
		// The string passed to the base constructor names the worker thread.
		super("DGHSleepMeasurementService");
	}

	/**
	 * Clears bStopped on every start, then lets the base class queue the intent for
	 * onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		bStopped = false;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The toast reflects whatever bError and sLog the last handled intent and its callbacks
		// left behind.
		bStopped = true;
		if (bError)
			Toast.makeText(this, "DGHSleepMeasurementService error getting new data " + sLog, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "DGHSleepMeasurementService. ", Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * getActiveNetworkInfo returns null and this returns false.
	 */
	protected boolean connected() {
		ConnectivityManager		connMgr = (ConnectivityManager)getSystemService((CONNECTIVITY_SERVICE));
		NetworkInfo  			networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean		bResult = false;

		// Each early exit below ends the run without retrieving anything and without reaching
		// updateCacheInfo.
		if (!connected()) {
			bError = false;
			return;
		}

		UserDBEntry usr = new UserDBEntry(getApplicationContext());
		if ( !usr.isLoggedIn() ) {
			bError = false;
			return;
		}
		
		Settings st = new Settings(getApplicationContext());
		SettingsDBEntry	srFinalizeLogin = st.getSettingFromKey("PENDING_LOGIN");
		// Unlike the other early exits, this one leaves bError as the previous run set it.
		if ( srFinalizeLogin != null && "true".equals(srFinalizeLogin.value1) ) {
			return;
		}
		
		Calendar   cal = new GregorianCalendar();
		// Runs that start during local hour 23 are skipped and count as no error.
		if( cal.get(Calendar.HOUR_OF_DAY) == 23 ) {
			bError = false;
			return;
		}

		try	{
		// Per-run state is reset here so sLog and nEvents describe only this run.
		sLog = "";
		nEvents = 0;
		// Without a DEVICEMANAGER_DEVICES setting no device data is requested.
		SettingsDBEntry sr = st.getSettingFromKey("DEVICEMANAGER_DEVICES");
		if( sr == null )
			{ bError = false; return; }
		if( getApplicationContext() != null ) bResult = true;
			// sLog becomes "true" when the application context exists; a device error then makes
			// the toast read "true Device Error".
			sLog = String.valueOf(bResult);

			final String keyPrefix = "SLEEP";

			// The application context is registered under "context" before retrieve, so the device
			// code can reach it.
			DeviceManager.getInstance(getApplicationContext()).addComponent("context", getApplicationContext());
			// The callback's data or error method decides bError for this run.
			DeviceManager.getInstance(getApplicationContext()).retrieve("WITHINGS", "slipsummary", new DefaultDeviceCallback()
			{
				@Override
				public void data(IDevice sender, String devName, String evtName,
						Object result, IConsequences consequences) {
					Settings s = new Settings(getApplicationContext());

					sLog = sLog + "Result:" + String.valueOf(result != null);
					result.toString();

					Events events = new Events();
					Log.d("ACTIVITY", "pastActivity");
					// maxTS is the highest enddate among the new entries, or the stored mark
					// itself when none is newer.
					long	maxTS = processSleepSummaryData( sender, (String) ((Map) result).get("sleepSummary"), events);

					Log.d("ACTIVITY", "currentActivity");
					// An empty batch is not an error and leaves the stored mark untouched.
					if (events.getEvents().size() > 0)
	            	{
	                	nEvents = events.getEvents().size();
	                	UserManager um = UserManager.getInstance();
	    				Log.d("EventsToUpload", Integer.toString( events.getEvents().size() ) );

						um.addEvents(getBaseContext(), events, new AddEventsCallback()
						{
							@Override
							public void onAddEventsSuccess() {
								Log.d("onAddEventsSuccess", "ENTERED");
								if( Utils.eventsListContainsLabels("wakeupduration_lightsleepduration_deepsleepduration_durationtosleep_wakeupcount", events) )
								{
									// The stored mark is maxTS + 1, so the entry that set it fails
									// the ts > maxTS test on the next run. It is written only when
									// the batch has all five summary labels and was uploaded, so a
									// failed upload is sent again by the next run.
									s.newSetting(sender.getPropertyName(keyPrefix + "_SUMMARY_LAST_MEASURE_TIMESTAMP"), Long.toString(maxTS + 1), "");
								}
								bError = false;
							}

							@Override
							public void onAddEventsHTTPError(HTTPException exception) {
								Log.d("onAddEventsHTTPError", "ENTERED");
								bError = true;
							}

							@Override
							public void onAddEventsError(Exception exception) {
								Log.d("onAddEventsError", "ENTERED");
								bError = true;
							}
						});
	    			}
					else
						bError = false;
				}

				@Override
				public void error(IDevice sender, String devName, String evtName,
								  Throwable throwable, IConsequences consequences) {
					sLog = sLog + " Device Error";
					bError = true;
				}

			}
				);
			// These ticks run on the worker thread before onHandleIntent returns, after which the
			// IntentService may stop and call onDestroy.
			for (int i = 0; i < 15; i ++)
				DeviceManager.getInstance(getBaseContext()).tick();
		}
		catch(Exception e)
		{
			// Any exception during setup or ticking marks the run as failed, but the cache update
			// below still runs.
			Log.d("TEST_SLEEP", e.toString());
			bError = true;
		}
		CacheUpdateInfo cui = new CacheUpdateInfo(getApplicationContext());
		cui.updateCacheInfo();
	}

	/**
	 * Reads the stored SLEEP_LAST_MEASURE_TIMESTAMP mark and adds one event for every series
	 * entry, whatever its enddate; the mark only decides the returned maximum. A JSONException
	 * ends the loop, keeping the events already added.
	 */
	private long processSleepData(IDevice sender, String src, Events events) {
		final String keyPrefix = "SLEEP";

		Settings s = new Settings(getApplicationContext());
		long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName(keyPrefix + "_LAST_MEASURE_TIMESTAMP")).value1);
		try {
			JSONObject data = new JSONObject(src);
			JSONObject body = data.getJSONObject("body");
			JSONArray series = body.getJSONArray("series");
			JSONObject sleep;
			for (int i = 0; i < series.length(); i++) {
				sleep = series.getJSONObject(i);

				long ts = sleep.getLong("enddate");
				if (ts > maxTS) {
					maxTS = ts;
				}
				events.getEvents().add(createSleepMeasureEvent(sleep));
			}
		} catch (JSONException e) {
			Log.d("SLEEP", "exc sleep");
		}

		return maxTS;
	}

	/**
	 * Start and end dates are read as seconds and scaled to milliseconds, e.g. 1000 becomes
	 * 1000000 ms before ISO 8601 formatting. The event holds a single "state" attribute with an
	 * empty descriptor.
	 */
	private Event createSleepMeasureEvent(JSONObject sleep) throws JSONException {
		Long sd = sleep.getLong("startdate");
		Long ed = sleep.getLong("enddate");
		Event evt = new Event();
		evt.setStartTime(DateUtils.toISO8601(sd * 1000));
		evt.setEndTime(DateUtils.toISO8601(ed * 1000));
		evt.setType("WITHINGS.SLEEP");
		evt.setLabel("state");
		AttributeMap am = new AttributeMap();
		AttributeMap.Entry e = new AttributeMap.Entry();
		EntryValue ev = new EntryValue();
		ev.setValue(sleep.getString("state"));
		ev.setDescriptor("");

		e.setKey("state");
		e.setValue(ev);
		am.getEntry().add(e);
		evt.setAttributes(am);
		Log.d("SLEEP", sleep.getString("state") + " start " + sd + " end " + ed);
		return evt;
	}

	/**
	 * Adds five events for each series entry newer than the stored summary mark, caches them when
	 * recent, and returns the highest enddate seen.
	 */
	private long processSleepSummaryData(IDevice sender, String src, Events events) {
		final String keyPrefix = "SLEEP";

		Settings s = new Settings(getApplicationContext());
		EventsDB evDB = new EventsDB(getApplicationContext());

		Log.d("SleepSummary", "RESPONSE " + src);

		long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName(keyPrefix + "_SUMMARY_LAST_MEASURE_TIMESTAMP")).value1);

		// An empty response skips parsing and returns the stored mark unchanged.
		if ( !src.equals("") ) {
			try {
				JSONObject data = new JSONObject(src);
				JSONObject body = data.getJSONObject("body");
				JSONArray series = body.getJSONArray("series");
				JSONObject sleep;


				for (int i = 0; i < series.length(); i++) {
					sleep = series.getJSONObject(i);

					long ts = sleep.getLong("enddate");
					// Entries are compared with the running maximum, not the stored mark: with
					// mark 100 and enddates 90, 150, 120, only 150 is taken, because 120 is not
					// above 150.
					if (ts > maxTS) {
						maxTS = ts;

						// The five events share start and end times and differ only in label and
						// value.
						Event evWakeUp = createSleepSummaryMeasureEvent(sleep, "wakeupduration");
						events.getEvents().add(evWakeUp);
						Event evLightSleep = createSleepSummaryMeasureEvent(sleep, "lightsleepduration");
						events.getEvents().add(evLightSleep);
						Event evDeepSleep = createSleepSummaryMeasureEvent(sleep, "deepsleepduration");
						events.getEvents().add(evDeepSleep);
						Event evDurationToSleep = createSleepSummaryMeasureEvent(sleep, "durationtosleep");
						events.getEvents().add(evDurationToSleep);
						Event evWakeUpCount = createSleepSummaryMeasureEvent(sleep, "wakeupcount");
						events.getEvents().add(evWakeUpCount);

						// The cache write below depends on nDays > -14; each key is
						// Utils.nDaysAgo(-nDays), then ".", then the event label.
						int nDays = Utils.daysDiffernceFromToday(ts*1000);

						List<EventStruct> esList = new ArrayList<EventStruct>();
						if ( nDays > -14 ) { // only if it is the last 14 days
							EventStruct eWakeUp = new EventStruct();
							eWakeUp.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + evWakeUp.getLabel();
							// Value and descriptor come from entry 0, the only attribute
							// createSleepSummaryMeasureEvent adds.
							eWakeUp.value = evWakeUp.getAttributes().getEntry().get(0).getValue().getValue();
							eWakeUp.label = evWakeUp.getLabel();
							eWakeUp.type = evWakeUp.getType();
							eWakeUp.startDate = evWakeUp.getStartTime();
							eWakeUp.endDate = evWakeUp.getEndTime();
							eWakeUp.descriptor = evWakeUp.getAttributes().getEntry().get(0).getValue().getDescriptor();
							esList.add(eWakeUp);
							EventStruct eslightSleep = new EventStruct();
							eslightSleep.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + evLightSleep.getLabel();
							eslightSleep.value = evLightSleep.getAttributes().getEntry().get(0).getValue().getValue();
							eslightSleep.label = evLightSleep.getLabel();
							eslightSleep.type = evLightSleep.getType();
							eslightSleep.startDate = evLightSleep.getStartTime();
							eslightSleep.endDate = evLightSleep.getEndTime();
							eslightSleep.descriptor = evLightSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
							esList.add(eslightSleep);
							EventStruct esdeepSleep = new EventStruct();
							esdeepSleep.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + evDeepSleep.getLabel();
							esdeepSleep.value = evDeepSleep.getAttributes().getEntry().get(0).getValue().getValue();
							esdeepSleep.label = evDeepSleep.getLabel();
							esdeepSleep.type = evDeepSleep.getType();
							esdeepSleep.startDate = evDeepSleep.getStartTime();
							esdeepSleep.endDate = evDeepSleep.getEndTime();
							esdeepSleep.descriptor = evDeepSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
							esList.add(esdeepSleep);
							EventStruct esdurationtoSleep = new EventStruct();
							esdurationtoSleep.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + evDurationToSleep.getLabel();
							esdurationtoSleep.value = evDurationToSleep.getAttributes().getEntry().get(0).getValue().getValue();
							esdurationtoSleep.label = evDurationToSleep.getLabel();
							esdurationtoSleep.type = evDurationToSleep.getType();
							esdurationtoSleep.startDate = evDurationToSleep.getStartTime();
							esdurationtoSleep.endDate = evDurationToSleep.getEndTime();
							esdurationtoSleep.descriptor = evDurationToSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
							esList.add(esdurationtoSleep);
							EventStruct esWakeUpCount = new EventStruct();
							esWakeUpCount.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + evWakeUpCount.getLabel();
							esWakeUpCount.value = evWakeUpCount.getAttributes().getEntry().get(0).getValue().getValue();
							esWakeUpCount.label = evWakeUpCount.getLabel();
							esWakeUpCount.type = evWakeUpCount.getType();
							esWakeUpCount.startDate = evWakeUpCount.getStartTime();
							esWakeUpCount.endDate = evWakeUpCount.getEndTime();
							esWakeUpCount.descriptor = evWakeUpCount.getAttributes().getEntry().get(0).getValue().getDescriptor();
							esList.add(esWakeUpCount);
							// The five structs are written per entry before any upload, so the
							// cache holds them even when the upload later fails.
							evDB.addEventList(esList);
						}
					}
				}
			} catch (JSONException e) {
				// A parse error stops the loop; events, cache writes and maxTS from earlier
				// entries are kept.
				Log.d("SLEEP", "exc summarysleep");
			}
		}
		return maxTS;
	}

	/**
	 * Builds one WITHINGS.SLEEP_SUMMARY event whose label and attribute key are the name given;
	 * its value is data.<name> read as a long, e.g. {"wakeupcount":3} gives "3". A missing key
	 * throws JSONException to the caller.
	 */
	private Event createSleepSummaryMeasureEvent(JSONObject sleep, String what) throws JSONException {
		Long sd = sleep.getLong("startdate");
		Long ed = sleep.getLong("enddate");
		Event evt = new Event();
		evt.setStartTime(DateUtils.toISO8601(sd * 1000));
		evt.setEndTime(DateUtils.toISO8601(ed * 1000));
		evt.setType("WITHINGS.SLEEP_SUMMARY");
		evt.setLabel(what);
		JSONObject sleep_data = sleep.getJSONObject("data");
		AttributeMap am = new AttributeMap();
		AttributeMap.Entry e = new AttributeMap.Entry();
		EntryValue ev = new EntryValue();
		ev.setValue(String.valueOf(sleep_data.getLong(what)));
		ev.setDescriptor(DataUtils.getSleepSummaryMeasureUnit(what));

		e.setKey(what);
		e.setValue(ev);
		am.getEntry().add(e);
		evt.setAttributes(am);
		return evt;
	}
	
	public static void startSleepMeasurementInvocationAlarm( Context ctx )
	{
        Toast.makeText(ctx, "Starting Update Service", Toast.LENGTH_SHORT).show();
		Settings st = new Settings(ctx);
		
		//Create an intent to the DGHSleepServiceAlarmReceiver (which will call
		//the DGHSleepMeasurementService).
	    Intent myAlarm = new Intent(ctx, DGHSleepServiceAlarmReceiver.class);

	    //PendingIntents suspend execution of the Intent (in this case, it will suspend it
	    //until the interval time has expired).
	    PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx.getApplicationContext(), 12, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);


	    //Use the Alarm Manager to launch the AlarmService based on the timer interval.
	    AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	    
	    Calendar updateTime = Calendar.getInstance();
	    
	    //Set AlarmManager to fire every 2*X minutes (X from the Settings table, at least 5).
	    SettingsDBEntry sr = st.getSettingFromKey("CACHE_UPDATE_EVERY_MINUTES");
	    // A missing setting (null sr) or a non-numeric value throws inside the try and leaves the
	    // default of 60.
	    int nUpdateRate = 60;
	    try
	    {
	    	nUpdateRate = Integer.parseInt(sr.value1);
	    }
	    catch( Exception e )
	    {}
	    // The rate is clamped to at least 5 and then doubled: a setting of 3 gives 10 minutes
	    // (600000 ms), and the default gives 120 minutes.
	    if( nUpdateRate < 5 )
	    	nUpdateRate = 5;
	    
	    nUpdateRate *= 2;
	    // The first alarm is one minute from now; an inexact repeating alarm may be shifted by the
	    // system.
	    alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + 60*1000, 60 * 1000 * nUpdateRate, recurringAlarm);
	}
	
	public static void stopSleepMeasurementInvocationAlarm( Context ctx )
	{
    Toast.makeText(ctx, "Update Sleep Service Closed", Toast.LENGTH_SHORT).show();
    Intent intent = new Intent(ctx, DGHSleepServiceAlarmReceiver.class);
    // The intent targets the same receiver with request code 12, so it matches the pending intent
    // created at start and cancel removes that alarm.
    PendingIntent sender = PendingIntent.getBroadcast(ctx, 12, intent,0);
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(sender);
	}
	
	/**
	 * Set true in onDestroy and false in onStartCommand.
	 */
	boolean	bStopped;
	/**
	 * Written by onHandleIntent and by the device and upload callbacks; read by onDestroy to pick
	 * the toast.
	 */
	boolean	bError;
	/**
	 * Size of the last non-empty batch passed to addEvents.
	 */
	int		nEvents;
	/**
	 * Built up in onHandleIntent and the device callbacks, and appended to the error toast.
	 */
	String	sLog;
}
