/*
 * Runs as a background intent service that pulls activity and body readings through DeviceManager,
 * stores them in the local events cache, uploads them as events, and moves the stored last-measure
 * timestamps forward only after an upload succeeds. Each run checks its conditions in order: no
 * network or no logged-in user ends it at once. A pending login starts a chain of server fetches
 * (goals, reminders, then activity, body and sleep-summary events) whose last step, on success,
 * clears the PENDING_LOGIN flag. From 23:10 to midnight the run refreshes goals and reminders
 * instead of reading the device. The fields bError and sLog carry each run's outcome, including
 * results set inside the asynchronous callbacks, to onDestroy, which shows a toast. Static helpers
 * start and cancel the repeating alarm aimed at DGHAlarmReceiver.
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

import com.example.clientapp.R;
import com.example.clientapp.reminders.ReminderSubsystem;
import com.example.clientapp.reminders.ReminderSync;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.CacheUpdateInfo;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.GoalStruct;
import com.valtazo.RESTLayer.cache.persistence.GoalsDB;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.callbacks.GetEventsCallback;
import com.valtazo.RESTLayer.callbacks.GetGoalsCallback;
import com.valtazo.RESTLayer.callbacks.GetRemindersCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Goals;
import com.valtazo.RESTLayer.marshalling.model.Reminder;
import com.valtazo.RESTLayer.marshalling.model.Reminders;
import com.valtazo.devices.DefaultDeviceCallback;
import com.valtazo.devices.DeviceManager;
import com.valtazo.devices.IConsequences;
import com.valtazo.devices.IDevice;
import com.valtazo.devices.Utils;
import com.valtazo.withings.DataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGHService extends IntentService {
    /**
     * Set on every exit path of onHandleIntent and inside the device and upload callbacks;
     * onDestroy reads it to choose between the error toast and the normal one.
     */
    boolean bError;
    /**
     * False while a start command is being handled and true once onDestroy has begun.
     */
    boolean bStopped;
    /**
     * Number of events queued for upload in the current run; reset to zero before each device
     * read.
     */
    int nEvents;
    /**
     * Short diagnostic text built up during a run and appended to the error toast; it is reset to
     * an empty string before each device read.
     */
    String sLog;

    public DGHService() {
        // IntentService uses this name for its worker thread.
        super("DGHService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared before delegating, so the new intent is queued for onHandleIntent on the worker
        // thread.
        bStopped = false;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService destroys itself once its queued intents are handled, so the toast reports
        // bError as left by the last run.
        bStopped = true;
        if (bError) {
            Toast.makeText(this, "DGH Service error getting new data "+ sLog, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "DGH Service running. ", Toast.LENGTH_SHORT).show();
        }

        super.onDestroy();
    }

    protected boolean connected () {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so both the null check and
        // isConnected are needed before reporting true.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Being offline is not counted as an error, so onDestroy shows the normal toast and the
        // next alarm tries again.
        if (!connected()) {
            bError = false;
            return;
        }

        // Pending operations are flushed whenever a network is present, even when no user is
        // logged in.
        DGHConnectivityChangeListener.doPendingOperations(getApplicationContext());
        UserDBEntry usr = new UserDBEntry(getApplicationContext());
        if (!usr.isLoggedIn()) {
            bError = false;
            return;
        }

        Settings st = new Settings(getApplicationContext());
        // PENDING_LOGIN keeps two flags: value1 "true" marks login setup as outstanding, and
        // value2 "false" means its refresh chain has not been started yet.
        SettingsDBEntry srFinalizeLogin = st.getSettingFromKey("PENDING_LOGIN");
        // The first run after login starts the chain and writes (true, true) so that it is not
        // started twice. A later run that still finds (true, true) writes (false, false) and so
        // ends the pending state even if the chain never reached its last step. Either way no
        // device data is read in that run.
        if (srFinalizeLogin != null && "true".equals(srFinalizeLogin.value1)) {
            if ("false".equals(srFinalizeLogin.value2)) {
                updateGoalsAndTimestampsAtLogin();
                st.newSetting("PENDING_LOGIN", "true", "true");
            } else {
                st.newSetting("PENDING_LOGIN", "false", "false");
            }
            bError = false;
            return;
        }

        Calendar c = new GregorianCalendar();
        // Matches local times from 23:10 to 23:59. updateReminders also starts the activity, body
        // and sleep-summary timestamp chain, so this late-evening run reloads the timestamps from
        // the server too.
        if (c.get(Calendar.HOUR_OF_DAY)==23 && c.get(Calendar.MINUTE)>=10) {
            updateGoals();
            updateReminders();
            bError = false;
            return;
        }

        try {
            sLog = "";
            nEvents = 0;

            // Without a DEVICEMANAGER_DEVICES setting there is no device to read, so the run only
            // updates the cache info and returns.
            SettingsDBEntry sr = st.getSettingFromKey("DEVICEMANAGER_DEVICES");
            if (sr==null) {
                bError = false;
                CacheUpdateInfo cui = new CacheUpdateInfo(getApplicationContext());
                cui.updateCacheInfo();
                return;
            }

            // Records "true" or "false" for whether an application context exists, so an error
            // toast shows it.
            sLog = String.valueOf((getApplicationContext()!=null));
            // Obtain data from Withings
            String argument = "currentactivities_pastactivities_body";

            // The application context is registered with the device manager under the key
            // "context" before the retrieve request is made.
            DeviceManager.getInstance(getApplicationContext()).addComponent("context", getApplicationContext());

            // The argument asks for current activity, past activity and body data. The callback
            // receives a map of JSON strings keyed pastActivity, body and currentActivity.
            DeviceManager.getInstance(getApplicationContext()).retrieve("WITHINGS", argument, new DefaultDeviceCallback() {
                @Override
                public void data(IDevice sender, String devName, String evtName, Object result, IConsequences cons) {
                    Settings s = new Settings(getApplicationContext());
                    // Appends "Result:true" or "Result:false" to the diagnostic log.
                    sLog += "Result:" +String.valueOf((result!=null));
                    result.toString();
                    // events collects body events for upload. Past activity goes into
                    // activityEvents first so it can be added to the upload only under the steps
                    // condition below.
                    Events events = new Events();
                    Events activityEvents = new Events();
                    Events curActivityEvents = new Events();

                    // ---- ACTIVITY Data -----
                    Log.d("ACTIVITY", "pastActivity");
                    // Returns the larger of the stored activity timestamp and the newest activity
                    // day seen, in seconds. Only days before today with a non-"0" step count reach
                    // activityEvents.
                    long maxActivityTS = processActivityData(sender, ((Map<String,String>)result).get("pastActivity"), activityEvents);
                    // ---- BODY Data ---------
                    long maxBodyTS = processBodyData(sender, ((Map<String,String>)result).get("body"), events);

                    // Current activity values are only stored locally; no timestamps are updated for them.
                    Events curActEventsOnly = new Events();
                    Log.d("ACTIVITY", "currentActivity");
                    // Current activity is parsed into a list that is never uploaded; it only feeds
                    // the local cache and the step count below.
                    processCurActivityData(sender, ((Map<String,String>)result).get("currentActivity"), curActEventsOnly);
                    int nCurrentSteps = 0;
                    List<EventStruct> esActivityList = new ArrayList<EventStruct>();
                    EventsDB evDB = new EventsDB(getApplicationContext());
                    for (Event evt : curActEventsOnly.getEvents()) {
                        EventStruct es = new EventStruct();
                        // Keys use the same "day.label" pattern as the dated keys written in
                        // processActivityData, with Utils.today() in the day position, so goal
                        // checks can look up today's values.
                        es.key = String.valueOf(Utils.today())+"."+evt.getLabel();
                        // createActivityMeasureEvent puts exactly one attribute entry in each
                        // event, so index 0 is always that measure's value.
                        es.value = evt.getAttributes().getEntry().get(0).getValue().getValue();
                        es.label = evt.getLabel();
                        es.type = evt.getType();
                        es.startDate = evt.getStartTime();
                        es.endDate = evt.getEndTime();
                        es.descriptor = evt.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esActivityList.add(es);
                        if (evt.getLabel() == "steps") {
                            // parseInt throws NumberFormatException for text that is not a whole
                            // number, such as "12.0".
                            nCurrentSteps = Integer.parseInt(evt.getAttributes().getEntry().get(0).getValue().getValue());
                        }
                    }
                    evDB.addEventList(esActivityList);
                    // With zero current steps, goals are not checked and past activity is left out
                    // of the upload. Only body events are sent, and the activity timestamp does
                    // not move because the label check in the success handler finds no activity
                    // labels.
                    if (nCurrentSteps > 0) {
                        checkForGoalReached(activityEvents.getEvents());
                        events.getEvents().addAll(activityEvents.getEvents());
                    }
                    // No events means nothing to upload, and the run counts as a success.
                    if (events.getEvents().size() > 0) {
                        nEvents = events.getEvents().size();
                        UserManager um = UserManager.getInstance();
                        Log.d("EventsToUpload", Integer.toString(events.getEvents().size()));

                        // Logs the stored timestamps as they stand before the upload.
                        Log.d("STARTIME", "Update Activity "+s.getSettingFromKey(sender.getPropertyName("ACTIVITY_LAST_MEASURE_TIMESTAMP")).value1);
                        Log.d("STARTIME", "Update Body "+s.getSettingFromKey(sender.getPropertyName("BODY_LAST_MEASURE_TIMESTAMP")).value1);
                        // Upload the events.
                        um.addEvents(getBaseContext(), events, new AddEventsCallback() {
                            // Each timestamp advances only if the upload held events of that kind,
                            // as found by Utils.eventsListContainsLabels with the labels joined by
                            // underscores.
                            @Override
                            public void onAddEventsSuccess() {
                                Log.d("onAddEventsSuccess", "ENTERED");
                                if (Utils.eventsListContainsLabels("steps_distance_elevation_calories", events)) {
                                    Calendar c = new GregorianCalendar();

                                    // The stored activity timestamp is the start of the day after the
                                    // newest activity date seen. maxActivityTS is never below the previously
                                    // stored value, so this setting only moves forward. Example:
                                    // 1700006400 becomes 1700092800 when no daylight-saving change falls
                                    // inside that day.
                                    c.setTimeInMillis(maxActivityTS*1000);
                                    c.add(Calendar.DATE, 1);
                                    Long nextExpectedTimestamp = c.getTimeInMillis()/1000;

                                    // The new timestamp goes in value1 with an empty value2;
                                    // processActivityData reads value1 back as a long on the next
                                    // run.
                                    s.newSetting(sender.getPropertyName("ACTIVITY_LAST_MEASURE_TIMESTAMP"), String.valueOf(nextExpectedTimestamp), "");
                                }
                                if (Utils.eventsListContainsLabels("Weight_Height_Fat Free Mass_Fat Ratio_Fat Mass Weight_Diastolic Blood Pressure_Systolic Blood Pressure_Heart Pulse_SP02", events)) {
                                    // The value is one second past the newest body group date, so it is
                                    // strictly later than any group already handled. Example: a newest
                                    // group at 1700000000 stores 1700000001. Both timestamps move only
                                    // once the upload succeeded, so a failed one is sent again.
                                    s.newSetting(sender.getPropertyName("BODY_LAST_MEASURE_TIMESTAMP"), Long.toString(1 + maxBodyTS), "");
                                }
                                bError = false;
                            }

                            // An HTTP failure leaves both timestamps unchanged, so the same data
                            // is picked up again on the next run.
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
                    } else {
                        bError = false;
                    }
                }

                // A device-level failure marks the run as failed; no data was parsed, so no
                // timestamp moves.
                @Override
                public void error(IDevice sender,String devName, String evtName,Throwable e, IConsequences consequences) {
                    sLog += " Device Error";
                    bError = true;
                }
            });

            // Calls tick() 15 times in a row on the worker thread with no wait between calls, then
            // carries on to the cache update.
            for (int i=0; i<15; i++) {
                DeviceManager.getInstance(getBaseContext()).tick();
            }
        }catch(Exception e){
            // Any exception from setup, the retrieve call or the ticks marks the run as failed;
            // the cache info below is still updated.
            Log.d("TEST_SLEEP", e.toString());
            bError = true;
        }


        // Reached after both the normal and the exception path. Of the earlier returns, only the
        // missing-devices one updates cache info.
        CacheUpdateInfo cui = new CacheUpdateInfo(getApplicationContext());
        cui.updateCacheInfo();
    }

    /**
     * For each uploaded past activity event, checks each goal whose measurement type matches the
     * event label. Only events whose day difference from today is above -7 are checked. DAILY
     * goals read progress from the "day.label" cache key written by processActivityData, other
     * goals from the bare label. Progress of 100 or more posts a completion notification; an event
     * whose start time cannot be parsed skips that goal.
     */
    protected void checkForGoalReached(List<Event> events) {
        GoalsDB gdb = new GoalsDB(getApplicationContext());
        for (Event ev : events) {
            List<GoalStruct> goalsOfType = gdb.getAllGoalsByMeasurementType(ev.getLabel());
            if (goalsOfType!=null ) {
                for (GoalStruct g : goalsOfType) {
                    int nDays;
                    long ts;
                    String prefix = "";

                    try {
                        ts = DateUtils.toMillis(ev.getStartTime());
                    } catch (ParseException e) {
                        continue;
                    }
                    nDays = Utils.daysDiffernceFromToday(ts);
                    if (nDays>-7) {
                        if ("DAILY".equals(g.goal.getNotificationFrequency())) {
                            // Builds the same day prefix as the keys written in
                            // processActivityData, so a DAILY goal reads that day's own value.
                            prefix = String.valueOf(Utils.nDaysAgo(-nDays))+".";
                        }
                        // Shrinks the start time in milliseconds so it fits in an int notification
                        // id. For example, 1700006400000 becomes 170000640. Events starting at the
                        // same time share an id.
                        ts = (long)(ts/10000d);
                        double dProgress = gdb.checkProgress(prefix+ev.getLabel(), ev.getLabel());
                        if (dProgress>=100.0) {
                            String text = g.goal.getName()+" - "+DateUtils.toFormat(ev.getStartTime(), DateUtils.getYearMonthDayFormat());
                            String title = getResources().getString(R.string.goal_completed);
                            // One notification is posted for each matching goal that reaches 100;
                            // the text is the goal name plus the event's date in year-month-day
                            // form.
                            DGHNotificationManager.getInstance(getApplicationContext()).notifyGoalWithoutPendingIntent((int)ts, text, title, R.drawable.ic_trophy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the past-activity JSON into events and returns the newest activity day in seconds,
     * never below the stored activity timestamp. Days whose steps read "0" produce no events. Days
     * 1 to 13 days back are also written to the local events cache. A bad entry is skipped by the
     * per-activity catch, while a malformed top-level structure ends parsing and returns the
     * maximum found so far.
     */
    private long processActivityData(IDevice sender, String src, Events events) {
        Settings s = new Settings(getBaseContext());
        EventsDB evDB = new EventsDB(getBaseContext());
        // The stored setting must exist and hold a decimal number; this read sits outside the try
        // block, so a bad value is not caught here.
        long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName("ACTIVITY_LAST_MEASURE_TIMESTAMP")).value1);
        Log.d("TEST_TIMESTAMP", "Last: "+maxTS);
        try{
            JSONObject data = new JSONObject(src);
            JSONArray activities = data.getJSONObject("body").getJSONArray("activities");

            for (int i=0; i<activities.length(); i++) {
                JSONObject activity = activities.getJSONObject(i);
                try {
                    // The date is parsed in the default time zone, so ts is local midnight of that
                    // day in seconds. Locale.US only affects how the text is read.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date d = sdf.parse(activity.getString("date"));
                    long ts = d.getTime()/1000;

                    // The maximum is taken before the steps filter, so zero-step days and the
                    // current day also raise it.
                    if (ts>maxTS) {
                        maxTS = ts;
                    }

                    List<Event> evList = new ArrayList<Event>();

                    Event eSTEPS = createActivityMeasureEvent(activity, "steps", ts);
                    // The step value is compared as text, so only the exact string "0" drops the
                    // day; all seven measures are then created from the same activity object.
                    if (!eSTEPS.getAttributes().getEntry().get(0).getValue().getValue().equals("0")) {
                        evList.add(eSTEPS);
                        Event evDistance = createActivityMeasureEvent(activity, "distance", ts);
                        evList.add(evDistance);
                        Event evCalories = createActivityMeasureEvent(activity, "calories", ts);
                        evList.add(evCalories);
                        Event evElevation = createActivityMeasureEvent(activity, "elevation", ts);
                        evList.add(evElevation);
                        Event evSoft = createActivityMeasureEvent(activity, "soft", ts);
                        evList.add(evSoft);
                        Event evModerate = createActivityMeasureEvent(activity, "moderate", ts);
                        evList.add(evModerate);
                        Event evIntense = createActivityMeasureEvent(activity, "intense", ts);
                        evList.add(evIntense);

                        List<EventStruct> esList = new ArrayList<EventStruct>();

                        // A difference from -13 to -1 selects the past two weeks without today,
                        // whose values come from the current-activity data instead.
                        int nDaysDiff = Utils.daysDiffernceFromToday(ts*1000L);

                        if (nDaysDiff>-14 && nDaysDiff < 0) {
                            EventStruct eDistance = new EventStruct();
                            // The key is "day.label", with the day value from Utils.nDaysAgo; the
                            // six blocks below build the other measures the same way.
                            eDistance.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evDistance.getLabel();
                            eDistance.value = evDistance.getAttributes().getEntry().get(0).getValue().getValue();
                            eDistance.label = evDistance.getLabel();
                            eDistance.type = evDistance.getType();
                            eDistance.startDate = evDistance.getStartTime();
                            eDistance.endDate = evDistance.getEndTime();
                            eDistance.descriptor = evDistance.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eDistance);

                            EventStruct eElevation = new EventStruct();
                            eElevation.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evElevation.getLabel();
                            eElevation.value = evElevation.getAttributes().getEntry().get(0).getValue().getValue();
                            eElevation.label = evElevation.getLabel();
                            eElevation.type = evElevation.getType();
                            eElevation.startDate = evElevation.getStartTime();
                            eElevation.endDate = evElevation.getEndTime();
                            eElevation.descriptor = evElevation.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eElevation);

                            EventStruct eSteps = new EventStruct();
                            eSteps.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+eSTEPS.getLabel();
                            eSteps.value = eSTEPS.getAttributes().getEntry().get(0).getValue().getValue();
                            eSteps.label = eSTEPS.getLabel();
                            eSteps.type = eSTEPS.getType();
                            eSteps.startDate = eSTEPS.getStartTime();
                            eSteps.endDate = eSTEPS.getEndTime();
                            eSteps.descriptor = eSTEPS.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eSteps);

                            EventStruct eCalories = new EventStruct();
                            eCalories.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evCalories.getLabel();
                            eCalories.value = evCalories.getAttributes().getEntry().get(0).getValue().getValue();
                            eCalories.label = evCalories.getLabel();
                            eCalories.type = evCalories.getType();
                            eCalories.startDate = evCalories.getStartTime();
                            eCalories.endDate = evCalories.getEndTime();
                            eCalories.descriptor = evCalories.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eCalories);

                            EventStruct eSoft = new EventStruct();
                            eSoft.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evSoft.getLabel();
                            eSoft.value = evSoft.getAttributes().getEntry().get(0).getValue().getValue();
                            eSoft.label = evSoft.getLabel();
                            eSoft.type = evSoft.getType();
                            eSoft.startDate = evSoft.getStartTime();
                            eSoft.endDate = evSoft.getEndTime();
                            eSoft.descriptor = evSoft.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eSoft);

                            EventStruct eModerate = new EventStruct();
                            eModerate.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evModerate.getLabel();
                            eModerate.value = evModerate.getAttributes().getEntry().get(0).getValue().getValue();
                            eModerate.label = evModerate.getLabel();
                            eModerate.type = evModerate.getType();
                            eModerate.startDate = evModerate.getStartTime();
                            eModerate.endDate = evModerate.getEndTime();
                            eModerate.descriptor = evModerate.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eModerate);

                            EventStruct eIntense = new EventStruct();
                            eIntense.key = String.valueOf(Utils.nDaysAgo(-nDaysDiff))+"."+evIntense.getLabel();
                            eIntense.value = evIntense.getAttributes().getEntry().get(0).getValue().getValue();
                            eIntense.label = evIntense.getLabel();
                            eIntense.type = evIntense.getType();
                            eIntense.startDate = evIntense.getStartTime();
                            eIntense.endDate = evIntense.getEndTime();
                            eIntense.descriptor = evIntense.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            esList.add(eIntense);

                            // Writes all seven cached measures for that day in one call.
                            evDB.addEventList(esList);
                        }
                    }

                    Calendar now = new GregorianCalendar();
                    Calendar today = new GregorianCalendar();
                    // Builds today's date at 00:00:00 from the current clock, as the bound for
                    // which days count as past.
                    today.set(now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH),
                            0,0,0);


                    Date dTodayatMidnight = today.getTime();
                    Log.d("TEST_DATE", dTodayatMidnight.toString());

                    // Only days before that bound are added to the upload list; any other day is
                    // only logged and is not uploaded.
                    if (d.before(dTodayatMidnight)) {
                        events.getEvents().addAll(evList);
                        Log.d("TEST_TIMESTAMP", "Withings past: "+d.toString()+" our "+dTodayatMidnight.toString());
                    } else {
                        Log.d("TEST_TIMESTAMP", "YOU SHOULD NOT BE READING THIS: "+d.toString()+" our "+dTodayatMidnight.toString());
                    }
                }catch (Exception e) {}
            }
        }catch(JSONException e){}
        // A JSON error ends parsing early, but the maximum so far is still returned and later
        // saved after a successful upload.
        return maxTS;
    }

    /**
     * Turns every activity entry into all seven measure events, with no steps filter and no date
     * filter, and appends them to the given list. Parsing errors are swallowed, so the list can
     * come back empty.
     */
    private void processCurActivityData(IDevice sender, String src, Events events) {
        try{
            JSONObject data = new JSONObject(src);
            JSONArray activities = data.getJSONObject("body").getJSONArray("activities");


            for (int i=0; i<activities.length(); i++) {
                JSONObject activity = activities.getJSONObject(i);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
                    Date d = sdf.parse(activity.getString("date"));
                    long ts = d.getTime()/1000;

                    List<Event> evList = new ArrayList<Event>();

                    Event eSTEPS = createActivityMeasureEvent(activity, "steps", ts);
                    evList.add(eSTEPS);
                    Event evDistance = createActivityMeasureEvent(activity, "distance", ts);
                    evList.add(evDistance);
                    Event evCalories = createActivityMeasureEvent(activity, "calories", ts);
                    evList.add(evCalories);
                    Event evElevation = createActivityMeasureEvent(activity, "elevation", ts);
                    evList.add(evElevation);
                    Event evSoft = createActivityMeasureEvent(activity, "soft", ts);
                    evList.add(evSoft);
                    Event evModerate = createActivityMeasureEvent(activity, "moderate", ts);
                    evList.add(evModerate);
                    Event evIntense = createActivityMeasureEvent(activity, "intense", ts);
                    evList.add(evIntense);

                    Calendar now = new GregorianCalendar();
                    Calendar today = new GregorianCalendar();
                    today.set(now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH),
                            0,0,0);
                    // This moved-back date is used only in the log line below; it has no effect on
                    // which events are added.
                    today.add(Calendar.DATE, -1);


                    Date dTodayatMidnight = today.getTime();
                    Log.d("TEST_DATE", dTodayatMidnight.toString());

                    events.getEvents().addAll(evList);
                    Log.d("TEST_TIMESTAMP", "Withings curr: "+d.toString()+" our "+dTodayatMidnight.toString());
                }catch (Exception e) {}
            }
        }catch(JSONException e){}
    }

    /**
     * Builds one event for a single measure of an activity day. Start and end are both that day's
     * midnight in ISO 8601. The value is the raw JSON text and the unit comes from DataUtils.
     * getString throws JSONException when the measure is missing, and the caller's per-activity
     * catch then drops the whole day.
     */
    private Event createActivityMeasureEvent(JSONObject activity, String what, long ts) throws JSONException {
        Event evt = new Event();

        evt.setStartTime(DateUtils.toISO8601(ts*1000));
        evt.setEndTime(DateUtils.toISO8601(ts*1000));
        evt.setType("WITHINGS.ACTIVITY");
        evt.setLabel(what);

        AttributeMap am = new AttributeMap();
        AttributeMap.Entry e = new AttributeMap.Entry();
        EntryValue ev = new EntryValue();
        ev.setValue(activity.getString(what));
        ev.setDescriptor(DataUtils.getActivityMeasureUnit(what));
        e.setKey(what);
        e.setValue(ev);
        am.getEntry().add(e);

        evt.setAttributes(am);

        // getString runs again here for the log line; the result is the same as the value stored
        // above.
        Log.d("ACTIVITY", String.valueOf(ts)+" "+what+" "+activity.getString(what)+" "+DataUtils.getActivityMeasureUnit(what));
        return evt;
    }

    /**
     * Turns every measure of every measure group into a body event and returns the newest group
     * date in seconds, never below the stored body timestamp. Groups are not filtered against that
     * timestamp here. A JSONException stops the loop and keeps the events already added.
     */
    private long processBodyData(IDevice sender, String src, Events events) {
        Settings s = new Settings(getApplicationContext());
        long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName("BODY_LAST_MEASURE_TIMESTAMP")).value1);
        try{
            JSONObject data = new JSONObject(src);
            JSONObject body = data.getJSONObject("body");
            JSONArray measuregrps = body.getJSONArray("measuregrps");
            for (int i=0; i<measuregrps.length(); i++) {
                JSONObject measuregrp = measuregrps.getJSONObject(i);
                // Group dates are already in seconds, so they are compared with the stored value
                // without conversion.
                long ts = measuregrp.getLong("date");
                if (ts>maxTS) {
                    maxTS = ts;
                }
                JSONArray measures = measuregrp.getJSONArray("measures");
                for (int j=0; j<measures.length(); j++) {
                    JSONObject measure = measures.getJSONObject(j);
                    Event evt = createBodyMeasureEvent(measure, ts);
                    events.getEvents().add(evt);
                }
            }
        } catch(JSONException e){
            Log.d("ERROR", e.getMessage());
        }
        return maxTS;
    }

    /**
     * Builds one body event whose label and attribute key are the measure name that DataUtils maps
     * from the numeric type.
     */
    private Event createBodyMeasureEvent(JSONObject measure, long ts) throws JSONException {
        Event evt = new Event();

        evt.setStartTime(DateUtils.toISO8601(ts*1000));
        evt.setEndTime(DateUtils.toISO8601(ts*1000));
        evt.setType("WITHINGS.BODY");
        evt.setLabel(DataUtils.getMeasureName(measure.getInt("type")));

        AttributeMap am = new AttributeMap();
        AttributeMap.Entry e = new AttributeMap.Entry();
        EntryValue ev = new EntryValue();
        int value = measure.getInt("value");
        // The real value is value times 10 to the power unit. For example, value 7250 with unit -2
        // gives 72.5, stored as "72.5"; value 70 with unit 0 gives "70.0".
        ev.setValue(String.valueOf(value*Math.pow(10, measure.getInt("unit"))));
        ev.setDescriptor(DataUtils.getMeasureUnit(measure.getInt("type")));
        e.setKey(DataUtils.getMeasureName(measure.getInt("type")));
        e.setValue(ev);
        am.getEntry().add(e);

        evt.setAttributes(am);

        return evt;
    }

    /**
     * Turns each sleep series entry into a "state" event and returns the newest end date in
     * seconds, never below the stored sleep timestamp. A JSONException stops the loop and keeps
     * the events already added.
     */
    private long processSleepData(IDevice sender, String src, Events events) {
        Settings s = new Settings(getApplicationContext());
        long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName("SLEEP_LAST_MEASURE_TIMESTAMP")).value1);
        try{
            JSONObject data = new JSONObject(src);
            JSONObject body = data.getJSONObject("body");
            JSONArray series = body.getJSONArray("series");
            for (int i=0; i<series.length(); i++) {
                JSONObject sleep = series.getJSONObject(i);
                long ts = sleep.getLong("enddate");
                if (ts>maxTS) {
                    maxTS = ts;
                }
                Event evt = createSleepMeasureEvent(sleep);
                events.getEvents().add(evt);
            }
        } catch(JSONException e){
            Log.d("SLEEP", "exc sleep");
        }
        return maxTS;
    }

    /**
     * Builds a sleep-state event spanning the entry's start and end dates, which are given in
     * seconds. The state text is stored with an empty unit descriptor.
     */
    private Event createSleepMeasureEvent(JSONObject sleep) throws JSONException {
        Long sd = sleep.getLong("startdate");
        Long ed = sleep.getLong("enddate");

        Event evt = new Event();


        evt.setStartTime(DateUtils.toISO8601(sd*1000));
        evt.setEndTime(DateUtils.toISO8601(ed*1000));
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

        Log.d("SLEEP", sleep.getString("state")+" start "+sd+" end "+ed);

        return evt;
    }

    /**
     * Turns newer sleep summaries into five duration and count events each and caches summaries
     * less than 14 days old locally. Returns the newest end date processed, never below the stored
     * summary timestamp. Empty input returns the stored value unchanged.
     */
    private long processSleepSummaryData(IDevice sender, String src, Events events) {
        Settings s = new Settings(getApplicationContext());
        EventsDB evDB = new EventsDB(getApplicationContext());
        Log.d("SleepSummary", "RESPONSE "+src);
        long maxTS = Long.parseLong(s.getSettingFromKey(sender.getPropertyName("SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP")).value1);

        if (src.equals("")) {
            return maxTS;
        }

        try{
            JSONObject data = new JSONObject(src);
            JSONObject body = data.getJSONObject("body");
            JSONArray series = body.getJSONArray("series");
            // The limit rises as entries are accepted, so an entry older than one accepted earlier
            // is skipped. For example, with a stored value of 100 and end dates 200, 150, 300, the
            // entries at 200 and 300 are processed, 150 is skipped, and 300 is returned.
            for (int i=0; i<series.length(); i++) {
                JSONObject sleep = series.getJSONObject(i);
                long ts = sleep.getLong("enddate");
                // Only summaries newer than the last stored one are processed.
                if (ts>maxTS) {
                    maxTS = ts;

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

                    // Uses the end date in milliseconds for the day difference; there is no upper
                    // bound, so today's summary is cached too.
                    int nDays = Utils.daysDiffernceFromToday(ts*1000L);
                    List<EventStruct> esList = new ArrayList<EventStruct>();
                    if (nDays>-14) {
                        EventStruct eWakeUp = new EventStruct();
                        eWakeUp.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+evWakeUp.getLabel();
                        eWakeUp.value = evWakeUp.getAttributes().getEntry().get(0).getValue().getValue();
                        eWakeUp.label = evWakeUp.getLabel();
                        eWakeUp.type = evWakeUp.getType();
                        eWakeUp.startDate = evWakeUp.getStartTime();
                        eWakeUp.endDate = evWakeUp.getEndTime();
                        eWakeUp.descriptor = evWakeUp.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esList.add(eWakeUp);

                        EventStruct eslightSleep = new EventStruct();
                        eslightSleep.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+evLightSleep.getLabel();
                        eslightSleep.value = evLightSleep.getAttributes().getEntry().get(0).getValue().getValue();
                        eslightSleep.label = evLightSleep.getLabel();
                        eslightSleep.type = evLightSleep.getType();
                        eslightSleep.startDate = evLightSleep.getStartTime();
                        eslightSleep.endDate = evLightSleep.getEndTime();
                        eslightSleep.descriptor = evLightSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esList.add(eslightSleep);

                        EventStruct esdeepSleep = new EventStruct();
                        esdeepSleep.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+evDeepSleep.getLabel();
                        esdeepSleep.value = evDeepSleep.getAttributes().getEntry().get(0).getValue().getValue();
                        esdeepSleep.label = evDeepSleep.getLabel();
                        esdeepSleep.type = evDeepSleep.getType();
                        esdeepSleep.startDate = evDeepSleep.getStartTime();
                        esdeepSleep.endDate = evDeepSleep.getEndTime();
                        esdeepSleep.descriptor = evDeepSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esList.add(esdeepSleep);

                        EventStruct esdurationtoSleep = new EventStruct();
                        esdurationtoSleep.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+evDurationToSleep.getLabel();
                        esdurationtoSleep.value = evDurationToSleep.getAttributes().getEntry().get(0).getValue().getValue();
                        esdurationtoSleep.label = evDurationToSleep.getLabel();
                        esdurationtoSleep.type = evDurationToSleep.getType();
                        esdurationtoSleep.startDate = evDurationToSleep.getStartTime();
                        esdurationtoSleep.endDate = evDurationToSleep.getEndTime();
                        esdurationtoSleep.descriptor = evDurationToSleep.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esList.add(esdurationtoSleep);

                        EventStruct esWakeUpCount = new EventStruct();
                        esWakeUpCount.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+evWakeUpCount.getLabel();
                        esWakeUpCount.value = evWakeUpCount.getAttributes().getEntry().get(0).getValue().getValue();
                        esWakeUpCount.label = evWakeUpCount.getLabel();
                        esWakeUpCount.type = evWakeUpCount.getType();
                        esWakeUpCount.startDate = evWakeUpCount.getStartTime();
                        esWakeUpCount.endDate = evWakeUpCount.getEndTime();
                        esWakeUpCount.descriptor = evWakeUpCount.getAttributes().getEntry().get(0).getValue().getDescriptor();
                        esList.add(esWakeUpCount);

                        evDB.addEventList(esList);
                    }
                }
            }
        } catch(JSONException e){
            Log.d("SLEEP", "exc summarysleep");
        }
        return maxTS;
    }

    /**
     * Builds one sleep-summary event for a single field of the entry's "data" object, spanning the
     * entry's start and end dates. The value is read as a long; a missing field throws
     * JSONException, which ends the caller's loop.
     */
    private Event createSleepSummaryMeasureEvent(JSONObject sleep, String what) throws JSONException {
        Long sd = sleep.getLong("startdate");
        Long ed = sleep.getLong("enddate");

        Event evt = new Event();

        evt.setStartTime(DateUtils.toISO8601(sd*1000));
        evt.setEndTime(DateUtils.toISO8601(ed*1000));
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


    public static void startInvocationAlarm(Context ctx) {

        Toast.makeText(ctx, "Starting Update Service", Toast.LENGTH_SHORT).show();

        Settings st = new Settings(ctx);

        Intent myAlarm = new Intent(ctx, DGHAlarmReceiver.class);

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 103 and makes a
        // new one, so an alarm set again with a changed rate replaces the old alarm.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx.getApplicationContext(), 103, myAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Calendar updateTime = Calendar.getInstance();

        // When the setting is missing (null) or not an integer, the exception is swallowed and the
        // 60-minute default stays.
        SettingsDBEntry sr = st.getSettingFromKey("CACHE_UPDATE_EVERY_MINUTES");
        int nUpdateRate = 60;  // We default to refreshing the cache every 60 minutes.

        try {
            nUpdateRate = Integer.parseInt(sr.value1);
        } catch(Exception e) {}

        // Some sanity on the timer. No more than every 5 minutes.
        if (nUpdateRate<5) {
            nUpdateRate = 5;
        }

        // The first alarm fires about 3 seconds from now and then repeats inexactly. For example,
        // a setting of "2" is raised to 5, giving 300000 ms, and "30" gives 1800000 ms.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + 3000, nUpdateRate*60000,recurringAlarm);

    }

    public static void stopInvocationAlarm(Context ctx) {

        Toast.makeText(ctx, "Update Service Closed", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(ctx, DGHAlarmReceiver.class);
        // Uses the same receiver class and request code 103 as startInvocationAlarm, so the
        // pending intent matches and cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 103, intent, 0);
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    // This updates each time stamp by looking at the last added events to the users collection
    protected void updateActivityLastMeasureTimestamp() {
        // Fetches the server's events of type WITHINGS.ACTIVITY and caches those whose day
        // difference is above -14 under "day.label" keys. Sets the activity timestamp to the start
        // of the day after the newest start time. Every outcome, including an empty list,
        // continues the login chain with updateBodyLastMeasureTimestamp.
        final class ActualGetEventsCallback extends GetEventsCallback {
            @Override
            public void onGetEventsSuccess(Events evts) {
                if(evts!=null && evts.getEvents().size()>0) {
                    long maxTS = 0;

                    //update each setting with the last timestamp; //
                    EventsDB evDB = new EventsDB(getApplicationContext());
                    List<EventStruct> evs = new ArrayList<EventStruct>();
                    for(Event element : evts.getEvents()) {
                        long ts;

                        try {
                            ts = DateUtils.toMillis(element.getStartTime());
                            if (ts>maxTS) {
                                maxTS = ts;
                            }
                            int nDays = Utils.daysDiffernceFromToday(ts);
                            if (nDays>-14) {
                                EventStruct es = new EventStruct();
                                es.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+element.getLabel();
                                es.value = element.getAttributes().getEntry().get(0).getValue().getValue();
                                es.label = element.getLabel();
                                es.type = element.getType();
                                es.startDate = element.getStartTime();
                                es.endDate = element.getEndTime();
                                es.descriptor = element.getAttributes().getEntry().get(0).getValue().getDescriptor();
                                evs.add(es);
                            }
                        } catch (Exception e) {
                            Log.d("ERROR", "Could not parse timestamp from Aggregator");
                        }
                    }
                    Settings s = new Settings(getApplicationContext());
                    // The newest start time is turned into seconds. For example, 1700006400000 ms
                    // becomes 1700006400, and one calendar day later stores 1700092800 when no
                    // daylight-saving change falls in between.
                    maxTS /= 1000L;
                    Calendar c = new GregorianCalendar();

                    c.setTimeInMillis(maxTS*1000);
                    c.add(Calendar.DATE, 1);

                    Long nextExpectedTimestamp = c.getTimeInMillis()/1000;

                    // The key is written out here, while the upload path builds it with
                    // sender.getPropertyName; both must name the same setting for the two paths to
                    // share one timestamp.
                    s.newSetting("devices.WITHINGS.ACTIVITY_LAST_MEASURE_TIMESTAMP", String.valueOf(nextExpectedTimestamp), "");
                    evDB.addEventList(evs);
                    Log.d("TEST", "Updating last event timestamp: " + String.valueOf(maxTS));
                } else
                    Log.d("TEST", "Events list empty");

                updateBodyLastMeasureTimestamp();
            }

            @Override
            public void onGetEventsHTTPError(HTTPException exception) {
                updateBodyLastMeasureTimestamp();
                Log.d("TEST", "onGetEventsHTTPError");
            }

            @Override
            public void onGetEventsError(Exception exception) {
                updateBodyLastMeasureTimestamp();
                Toast.makeText(getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
                Log.d("TEST", "onGetEventsHTTPError");
                Log.d("TEST", "onGetEventsError");
            }
        };

        // An event with only its type set is used as the query: the server returns this user's
        // events of that type.
        Event example = new Event();
        example.setType("WITHINGS.ACTIVITY");

        UserManager um = UserManager.getInstance();
        um.getEventsByExample(getApplicationContext(), example, new ActualGetEventsCallback());
    }

    // This updates each time stamp by looking at the last added events to the users collection
    protected void updateBodyLastMeasureTimestamp() {
        // Fetches the server's WITHINGS.BODY events, sorts them by start time from oldest to
        // newest and caches every one of them with no age limit. Stores the newest start time plus
        // one second as the body timestamp. Every outcome continues the chain with
        // updateSleepSummaryLastMeasureTimestamp.
        final class ActualGetEventsCallback extends GetEventsCallback {
            @Override
            public void onGetEventsSuccess(Events evts) {
                if(evts!=null && evts.getEvents().size()>0) {
                    long maxTS = 0;

                    //update each setting with the last timestamp; //
                    EventsDB evDB = new EventsDB(getApplicationContext());
                    List<EventStruct> evs = new ArrayList<EventStruct>();
                    List<Event> orderedEvList = evts.getEvents();
                    // order events by ts from first to last.
                    Collections.sort(orderedEvList, new Comparator<Event>() {
                        @Override
                        public int compare(Event lhs, Event rhs) {
                            Long ls = null;
                            Long rs = null;
                            try {
                                // Compares whole seconds; if either start time cannot be parsed,
                                // the pair counts as equal.
                                ls = DateUtils.toMillis(lhs.getStartTime()) / 1000;
                                rs = DateUtils.toMillis(rhs.getStartTime()) / 1000;
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return 0;
                            }
                            return (int)(ls - rs);

                        }
                    });
                    for(Event element : orderedEvList) {
                        long ts;
                        try {
                            ts = DateUtils.toMillis(element.getStartTime());
                            int nDays = Utils.daysDiffernceFromToday(ts);
                            EventStruct es = new EventStruct();
                            // Weight and Height use the bare label as their key, so after the
                            // oldest-first sort the newest reading is the last entry with that key
                            // in the list given to addEventList.
                            if ("Weight".equals(element.getLabel()) || "Height".equals(element.getLabel())) {
                                es.key = element.getLabel();
                            } else {
                                es.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+element.getLabel();
                            }
                            es.value = element.getAttributes().getEntry().get(0).getValue().getValue();
                            es.label = element.getLabel();
                            es.type = element.getType();
                            es.startDate = element.getStartTime();
                            es.endDate = element.getEndTime();
                            es.descriptor = element.getAttributes().getEntry().get(0).getValue().getDescriptor();
                            evs.add(es);
                            if (ts>maxTS) {
                                maxTS = ts;
                            }
                        } catch (Exception e) {
                            Log.d("ERROR", "Could not parse timestamp from Aggregator");
                        }
                    }
                    Settings s = new Settings(getApplicationContext());
                    maxTS /= 1000L;
                    // For example, a newest start of 1700000000000 ms stores "1700000001".
                    s.newSetting("devices.WITHINGS.BODY_LAST_MEASURE_TIMESTAMP", Long.toString(1 + maxTS), "");
                    evDB.addEventList(evs);
                    Log.d("TEST", "Updating last event timestamp: " + String.valueOf(maxTS));
                } else
                    Log.d("TEST", "Events list empty");

                updateSleepSummaryLastMeasureTimestamp();
            }

            @Override
            public void onGetEventsHTTPError(HTTPException exception) {
                updateSleepSummaryLastMeasureTimestamp();
                Log.d("TEST", "onGetEventsHTTPError");
            }

            @Override
            public void onGetEventsError(Exception exception) {
                updateSleepSummaryLastMeasureTimestamp();
                Toast.makeText(getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
                Log.d("TEST", "onGetEventsHTTPError");
                Log.d("TEST", "onGetEventsError");
            }
        };

        Event example = new Event();
        example.setType("WITHINGS.BODY");

        UserManager um = UserManager.getInstance();
        um.getEventsByExample(getApplicationContext(), example, new ActualGetEventsCallback());
    }

    protected void updateSleepSummaryLastMeasureTimestamp() {
        // Fetches the server's WITHINGS.SLEEP_SUMMARY events and caches those whose end day
        // difference is above -30. Stores the newest end time plus one second as the summary
        // timestamp. This is the last step of the login chain.
        final class ActualGetEventsCallback extends GetEventsCallback {
            @Override
            public void onGetEventsSuccess(Events evts) {
                if(evts!=null && evts.getEvents().size()>0) {
                    long maxTS = 0;

                    //update each setting with the last timestamp; //
                    EventsDB evDB = new EventsDB(getApplicationContext());
                    List<EventStruct> evs = new ArrayList<EventStruct>();
                    for(Event element : evts.getEvents()) {
                        long ts;
                        try {
                            // Uses the end time here, to match processSleepSummaryData, which
                            // compares entries by end date.
                            ts = DateUtils.toMillis(element.getEndTime());
                            if (ts>maxTS) {
                                maxTS = ts;
                            }
                            int nDays = Utils.daysDiffernceFromToday(ts);
                            if (nDays>-30) {
                                EventStruct es = new EventStruct();
                                es.key = String.valueOf(Utils.nDaysAgo(-nDays))+"."+element.getLabel();
                                es.value = element.getAttributes().getEntry().get(0).getValue().getValue();
                                es.label = element.getLabel();
                                es.type = element.getType();
                                es.startDate = element.getStartTime();
                                es.endDate = element.getEndTime();
                                es.descriptor = element.getAttributes().getEntry().get(0).getValue().getDescriptor();
                                evs.add(es);
                            }
                        } catch (Exception e) {
                            Log.d("ERROR", "Could not parse timestamp from Aggregator");
                        }
                    }
                    Settings s = new Settings(getApplicationContext());
                    maxTS /= 1000L;
                    s.newSetting("devices.WITHINGS.SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP", Long.toString(1 + maxTS), "");
                    evDB.addEventList(evs);
                    Log.d("TEST", "Updating last event timestamp: " + String.valueOf(maxTS));
                } else
                    Log.d("TEST", "Events list empty");

                // Now that we are done with all the settings/timestamps. We can set a parameter in the settings so that we know we can consider ourselves logged in and the normal flow of activiity can continue.
                Settings s = new Settings(getApplicationContext());
                // Written on both success branches, ending the pending login. The two error
                // handlers leave the flag set, and the next run's else branch in onHandleIntent
                // clears it instead.
                s.newSetting("PENDING_LOGIN", "false", "false");
            }

            @Override
            public void onGetEventsHTTPError(HTTPException exception) {
                Log.d("TEST", "onGetEventsHTTPError");
            }

            @Override
            public void onGetEventsError(Exception exception) {
                Toast.makeText(getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
                Log.d("TEST", "onGetEventsHTTPError");
                Log.d("TEST", "onGetEventsError");
            }
        };

        Event example = new Event();
        example.setType("WITHINGS.SLEEP_SUMMARY");

        UserManager um = UserManager.getInstance();
        um.getEventsByExample(getApplicationContext(), example, new ActualGetEventsCallback());
    }


    public void updateGoalsAndTimestampsAtLogin() {
        // Replaces the local goals with the server's list, then starts the reminders step of the
        // login chain in every outcome.
        final class ActualGetGoalsCallback extends GetGoalsCallback {
            @Override
            public void onGetGoalsSuccess(Goals goals) {
                if(goals != null && goals.getGoals().size()>0) {
                    Log.d("TEST", "Goals list retrieved for update: ");
                    GoalsDB gdb = new GoalsDB(getApplicationContext());
                    // The old goals are deleted only when the server returned at least one goal;
                    // an empty or missing list leaves the local goals as they are.
                    gdb.deleteAllGoals();
                    for (Goal goal : goals.getGoals()) {
                        gdb.newGoal(goal);
                    }
                } else
                    Log.d("TEST", "Goals list empty");

                updateReminders();
            }

            @Override
            public void onGetGoalsHTTPError(HTTPException exception) {
                Log.d("TEST", "onGetGoalsHTTPError");

                updateReminders();
            }

            @Override
            public void onGetGoalsError(Exception exception) {
                Log.d("TEST", "onGetGoalsError");
                updateReminders();
            }
        };

        UserManager um = UserManager.getInstance();
        um.getGoals(getApplicationContext(), new ActualGetGoalsCallback());
    }

    public void updateReminders() {
        // Replaces the local reminders with the server's list when it is not empty, resumes the
        // reminder subsystem and syncs it against the current time. Every outcome then starts the
        // timestamp chain with updateActivityLastMeasureTimestamp.
        final class ActualGetRemindersCallback extends GetRemindersCallback {
            @Override
            public void onGetRemindersSuccess(Reminders reminders) {
                if(reminders != null && reminders.getReminders().size()>0) {
                    Log.d("TEST", "Reminders list retrieved: ");

                    RemindersDB rms = new RemindersDB(getApplicationContext());
                    rms.deleteAllReminders();
                    for (Reminder reminder : reminders.getReminders()) {
                        rms.newReminder(reminder);
                    }
                    // The subsystem is resumed before the sync, and both get only the newly stored
                    // list.
                    ReminderSubsystem.getInstance(getApplicationContext()).resume();
                    ReminderSync.getInstance(getApplicationContext()).sync(getApplicationContext(), reminders, new GregorianCalendar());

                } else
                    Log.d("TEST", "Reminders list empty");
                updateActivityLastMeasureTimestamp();
            }

            @Override
            public void onGetRemindersHTTPError(HTTPException exception) {
                updateActivityLastMeasureTimestamp();
                Log.d("TEST", "onGetRemindersHTTPError");
            }

            @Override
            public void onGetRemindersError(Exception exception) {
                updateActivityLastMeasureTimestamp();
                Log.d("TEST", "onGetRemindersError");
            }
        };

        UserManager um = UserManager.getInstance();
        um.getReminders(getApplicationContext(), new ActualGetRemindersCallback());
    }

    public void updateGoals() {
        // Replaces the local goals the same way as at login, but starts no further step, so
        // reminders and timestamps are not touched.
        final class ActualGetGoalsCallback extends GetGoalsCallback {
            @Override
            public void onGetGoalsSuccess(Goals goals) {
                if(goals != null && goals.getGoals().size()>0) {
                    Log.d("TEST", "Goals list retrieved for update: ");
                    GoalsDB gdb = new GoalsDB(getApplicationContext());
                    // As at login, deletion happens only when at least one goal came back, so a
                    // failed or empty response keeps the current goals.
                    gdb.deleteAllGoals();
                    for (Goal goal : goals.getGoals()) {
                        gdb.newGoal(goal);
                    }
                } else
                    Log.d("TEST", "Goals list empty");
            }

            @Override
            public void onGetGoalsHTTPError(HTTPException exception) {
                Log.d("TEST", "onGetGoalsHTTPError");
            }

            @Override
            public void onGetGoalsError(Exception exception) {
                Log.d("TEST", "onGetGoalsError");
            }
        };

        UserManager um = UserManager.getInstance();
        um.getGoals(getApplicationContext(), new ActualGetGoalsCallback());
    }
}
