/*
 * Draws a seven-bar chart of one activity metric for a chosen week, reading per-day values from
 * the local EventsDB under keys of the form "<day>.<metric>". The spinner sets the metric and its
 * unit, and swipes or the week buttons move nSelectedWeek; each of these then calls
 * loadDataFromCache, which rebuilds the chart and the average and total labels. For a past week
 * with a missing value, it may ask UserManager for that week's events. The callback stores them in
 * EventsDB and reloads once without another fetch.
 */
package com.example.clientapp.progress;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.clientapp.OnSwipeTouchListener;
import com.example.clientapp.R;
import com.example.clientapp.StyleUtils;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.callbacks.GetEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.devices.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for both the metric spinner and the chart; the chart value-selection
 * callbacks do nothing.
 */
public class WeekProgressFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnChartValueSelectedListener {



    /**
     * An empty public constructor lets Android recreate the fragment on its own.
     */
    public WeekProgressFragment(){

    }

    Spinner mSelectedValue;

    ArrayList<String> mxVals;
    /**
     * Wires the chart, labels and spinner from week_layout and styles the chart before any data is
     * loaded, so later setData calls only swap the bars.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.week_layout, container, false);

        mBarChart = (BarChart)rootView.findViewById(R.id.last_week_bar_chart);
        tvAverage = (TextView)rootView.findViewById(R.id.tvAverage);
        tvTotal = (TextView)rootView.findViewById(R.id.tvWeekTotal);
        tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);

        mBarChart.setOnChartValueSelectedListener(this);

        mBarChart.setDrawYValues(true);
        mBarChart.setDrawValueAboveBar(true);

        mBarChart.setDescription("");

        // The chart only draws value labels while fewer than this many are visible, so all seven
        // day values show.
        mBarChart.setMaxVisibleValueCount(60);

        mBarChart.set3DEnabled(false);

        mBarChart.setPinchZoom(false);

        // mUnit is still empty here until a spinner selection sets it.
        mBarChart.setUnit(mUnit);

        mBarChart.setDrawGridBackground(false);
        mBarChart.setDrawHorizontalGrid(true);
        mBarChart.setDrawVerticalGrid(false);
        mBarChart.setValueTextSize(10f);
        mBarChart.setDrawBorder(false);

        mBarChart.setBackgroundColor(Color.WHITE);

        XLabels xl = mBarChart.getXLabels();
        xl.setPosition(XLabels.XLabelPosition.BOTTOM);
        xl.setCenterXLabelText(true);
        xl.setTextColor(Color.BLACK);

        YLabels yl = mBarChart.getYLabels();
        yl.setLabelCount(5);
        yl.setPosition(YLabels.YLabelPosition.LEFT);
        yl.setTextColor(Color.BLACK);

        // This first load runs with the default "steps" metric and whatever week nSelectedWeek
        // holds, before the swipe handler and spinner exist.
        loadDataFromCache(true);

        mBarChart.setDrawLegend(false);

        // The fragment always starts on the current week, whatever offset it held before.
        nSelectedWeek = 0;
        mBarChart.setOnTouchListener(new OnSwipeTouchListener(getActivity().getBaseContext()) {

            // Swiping right goes one week further back; unlike oneWeekBack, this path has no lower
            // limit.
            public void onSwipeRight() {
                Log.d("SWIPE_TEST", "Right");
                nSelectedWeek--;
                loadDataFromCache(true);
            }

            // Swiping left only moves forward while showing a past week, so week 0 is the newest
            // that can be shown.
            public void onSwipeLeft() {
                Log.d("SWIPE_TEST", "Left");
                if(nSelectedWeek<0) {
                    nSelectedWeek++;
                    loadDataFromCache(true);
                }
            }

        });

        mSelectedValue = (Spinner) rootView.findViewById(R.id.activities_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.activities, R.layout.spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSelectedValue.setAdapter(adapter);
        mSelectedValue.setOnItemSelectedListener(this);

        // Reloads after the spinner is set up, still with the current mSelected and mUnit.
        loadDataFromCache(true);

        return rootView;
    }

    //for showing this week, this way the monday is always first, and the next days don't show even if there are data for it
    //as they don't happen already
    int nCurrentDay = 0; //first day on monday
    /**
     * Builds xVals (weekday names) and yVals (one bar per day, x index 0 to 6) for nSelectedWeek,
     * then replaces the chart data and updates the text views. Week 0 shows this week up to today;
     * a negative offset shows a full past week. bReloadMissingdata allows an online fetch for
     * missing past days; the fetch callback passes false so it can't start another fetch.
     */
    private void loadDataFromCache(boolean bReloadMissingdata) {
        ArrayList<String> xVals = new ArrayList<String>();
        float fAVG=0f;
        float fTotal=0f;
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
        if(nSelectedWeek==0){

            tvTitle.setText(getResources().getString(R.string.this_week));

            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(Utils.today()*1000L);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); the next step turns that into 0
            // for Monday through 6 for Sunday, e.g. Wednesday gives 4, then 3, then (3+6)%7 = 2,
            // and Sunday gives 1, then 0, then 6.
            int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK)-1;

            //fix for countries starting on Monday
            nDayOfWeek = (nDayOfWeek+6)%7;

            nCurrentDay = nDayOfWeek;
            // Moves the calendar back to this week's Monday so the labels start there.
            cal.add(Calendar.DAY_OF_MONTH, -nDayOfWeek);

            //put days from database
            EventsDB evDB = new EventsDB(getActivity().getApplicationContext());

            // i counts days ago from the Monday (i = nDayOfWeek) down to today (i = 0), so the bar
            // index nDayOfWeek - i runs 0, 1, ..., nDayOfWeek.
            for(int i=nDayOfWeek;i>=0;i--){
                xVals.add(cal.getDisplayName(cal.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                // Sleep bars are hours: light plus deep seconds divided by 3600, e.g. 18000 + 7200
                // = 25200 s gives 7.0 h. A day with no light-sleep record gets a zero bar even if
                // deep sleep was stored.
                if(mSelected.equals("sleep")){
                    float totalsleep_in_sec = 0f;
                    EventStruct evLightSleep = evDB.getEventFromKey(String.valueOf(Utils.nDaysAgo(i))+".lightsleepduration");
                    if(evLightSleep!=null){
                        float total_light = Integer.parseInt(evLightSleep.value);
                        totalsleep_in_sec+=total_light;
                        // A day without a deep-sleep record counts its light sleep alone.
                        EventStruct evDeepSleep = evDB.getEventFromKey(String.valueOf(Utils.nDaysAgo(i))+".deepsleepduration");
                        float total_deep = evDeepSleep == null ? 0f : Integer.parseInt(evDeepSleep.value);
                        totalsleep_in_sec+=total_deep;
                        totalsleep_in_sec/=(3600);
                        fTotal+=totalsleep_in_sec;
                        yVals.add(new BarEntry(totalsleep_in_sec, nDayOfWeek-i));
                    }
                    else{
                        yVals.add(new BarEntry(0, nDayOfWeek - i));
                    }
                }
                else {
                    // Any other metric reads the stored value for that day directly; a missing key
                    // gives a zero bar.
                    EventStruct evstruct = evDB.getEventFromKey(String.valueOf(Utils.nDaysAgo(i)) + "." + mSelected);
                    if (evstruct != null) {


                        float dCurrY = Float.parseFloat(evstruct.value);

                        //if distance - convert to right uom
                        if (mSelected.equals("distance")) {
                            EntryValue ev = new EntryValue();
                            ev.setValue(evstruct.value);
                            ev.setDescriptor(evstruct.descriptor);
                            // Distance values are converted from their stored descriptor to the
                            // unit picked in onItemSelected before they are summed.
                            EntryValue convertedValue = Utils.convertValue(ev, mUnit);

                            dCurrY = Float.parseFloat(convertedValue.getValue());
                        }
                        fTotal += dCurrY;

                        yVals.add(new BarEntry(dCurrY, nDayOfWeek - i));
                    } else {
                        yVals.add(new BarEntry(0, nDayOfWeek - i));
                    }
                }

                // The calendar only moves the weekday labels along; data keys come from
                // Utils.nDaysAgo(i).
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }


            // Days after today get a label and a zero bar, so the chart always has seven bars in
            // order from Monday.
            for(int i=(nDayOfWeek+1);i<=6;i++){
                xVals.add(cal.getDisplayName(cal.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                yVals.add(new BarEntry(0, i));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            // The average is taken over the days so far, today included, e.g. on Wednesday
            // nCurrentDay is 2, so the divisor is 3.
            fAVG = fTotal/(nCurrentDay+1);
        }
        else if(nSelectedWeek<0){

            // -1 reads "last week"; -3 shows "3" followed by the weeks_ago string.
            if(nSelectedWeek==-1) tvTitle.setText(getResources().getString(R.string.last_week));
                                    else
                                    tvTitle.setText(String.valueOf(-nSelectedWeek)+" "+getResources().getString(R.string.weeks_ago));

            EventsDB evDB = new EventsDB(getActivity().getApplicationContext());
            // getLastMonday takes milliseconds, and its result is used as seconds below, hence the
            // *1000.
            long lastMonday = Utils.getLastMonday(Utils.today()*1000L);

            Calendar cl = new GregorianCalendar();
            cl.setTimeInMillis(lastMonday*1000);

            boolean bMissingData = false;
            // For nSelectedWeek = -2, i runs from -14 to -8, and each day key uses
            // nDaysBeforeDate(-i) from lastMonday, so 14 down to 8 days before it.
            int howManyDaysBackSelectedWeekStart = nSelectedWeek*7;
            int howManyDaysBackSelectedWeekEnd = howManyDaysBackSelectedWeekStart + 7;

            int index = 0;

            for(int i=howManyDaysBackSelectedWeekStart;i<howManyDaysBackSelectedWeekEnd;i++){
                // Labels start at lastMonday's weekday and move one day per pass; only the weekday
                // name is shown.
                xVals.add(cl.getDisplayName(cl.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                Log.d("TEST_WEEK", String.valueOf(i));
                if(mSelected.equals("sleep")){
                    float totalsleep_in_sec = 0f;
                    EventStruct evLightSleep = evDB.getEventFromKey(String.valueOf(Utils.nDaysBeforeDate(-i, lastMonday*1000))+".lightsleepduration");
                    if(evLightSleep!=null){
                        float total_light = Integer.parseInt(evLightSleep.value);
                        totalsleep_in_sec+=total_light;
                        EventStruct evDeepSleep = evDB.getEventFromKey(String.valueOf(Utils.nDaysBeforeDate(-i, lastMonday*1000))+".deepsleepduration");
                        float total_deep = evDeepSleep == null ? 0f : Integer.parseInt(evDeepSleep.value);
                        totalsleep_in_sec+=total_deep;
                        totalsleep_in_sec/=(3600.0);
                        fTotal+=totalsleep_in_sec;
                        yVals.add(new BarEntry(totalsleep_in_sec, index));
                    }
                    else{
                        yVals.add(new BarEntry(0, index));
                    }
                }
                else {
                    EventStruct evstruct = evDB.getEventFromKey(String.valueOf(Utils.nDaysBeforeDate(-i, lastMonday * 1000)) + "." + mSelected);
                    if (evstruct != null) {
                        float dCurrY = Float.parseFloat(evstruct.value);

                        //if distance - convert to right uom
                        if (mSelected.equals("distance")) {
                            EntryValue ev = new EntryValue();
                            ev.setValue(evstruct.value);
                            ev.setDescriptor(evstruct.descriptor);
                            EntryValue convertedValue = Utils.convertValue(ev, mUnit);

                            dCurrY = Float.parseFloat(convertedValue.getValue());
                        }
                        fTotal += dCurrY;

                        yVals.add(new BarEntry(dCurrY, index));
                    } else {
                        yVals.add(new BarEntry(0, index));
                        // Only a missing non-sleep value marks the week as incomplete; missing
                        // sleep days draw a zero bar without a fetch.
                        bMissingData = true;
                    }

                }
                index++;
                cl.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Past weeks always divide by 7, so days with no data lower the average.
            fAVG = fTotal / 7;

            // A fetch only starts when a value is missing, the caller allows it, and the device is
            // online; its result comes back later through the callback, while the chart already
            // shows the cached state.
            if(bMissingData && bReloadMissingdata && DGHConnectivityChangeListener.isOnline(getActivity())){//if data are missed and we are online, try to get some from the aggregator
                tryLoadDataFromAggregator();
            }
        }

        BarDataSet dataSet = new BarDataSet(yVals, mSelected);

        // 35% of each slot is left as space between bars.
        dataSet.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(dataSet);

        BarData data = new BarData(xVals, dataSets);

        mBarChart.setData(data);

        // The data set color is set after setData because the chart holds the data set that gets
        // drawn.
        mBarChart.getDataSetByIndex(0).setColor(Color.rgb(255, 153, 0));
        mBarChart.getLegend().getColors()[0] = Color.rgb(255, 153, 0);

        mBarChart.setValueTextColor(Color.BLACK);
        mBarChart.setDrawBarShadow(false);

        mBarChart.setUnit(mUnit);
        mBarChart.invalidate();


        // One decimal in the default locale, e.g. a total of 12.345 shows as "12.3" followed by
        // mUnit.
        tvAverage.setText(getResources().getString(R.string.average)+": " + String.format("%.1f", fAVG)+ " "+mUnit);
        tvTotal.setText(getResources().getString(R.string.total)+": " + String.format("%.1f",fTotal) + " "+mUnit);
    }

    /**
     * Shows a blocking progress dialog and asks UserManager for all events in the selected week's
     * window. The nested callback class stores the returned attribute values in EventsDB and
     * redraws from the cache. The dialog is closed on success and on both error paths.
     */
    private void tryLoadDataFromAggregator() {
        final ProgressDialog progress;
        progress = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait), true);
        StyleUtils.progressDialogRestyling(getActivity().getApplicationContext(), progress);

        long lastMonday = Utils.getLastMonday(Utils.today()*1000L);
        Calendar cl = new GregorianCalendar();
        cl.setTimeInMillis(lastMonday*1000);
        // nDiff is the day difference between lastMonday and today, as used to shift the window
        // below.
        int nDiff = Utils.daysDiffernceFromToday(cl.getTimeInMillis());

        // The requested window is shifted by the week offset and the day difference to lastMonday;
        // it spans 7 days from that start.
        int howManyDaysBackSelectedWeekStart = nSelectedWeek*7+nDiff;
        int howManyDaysBackSelectedWeekEnd = howManyDaysBackSelectedWeekStart + 7;

        Event example = new Event();
        // Both ends are day offsets turned into ISO 8601 times, with nDaysAgo results scaled from
        // seconds to milliseconds; e.g. for week -1 the window runs from -7+nDiff to nDiff.
        example.setStartTime(DateUtils.toISO8601(Utils.nDaysAgo(-howManyDaysBackSelectedWeekStart)*1000L));
        example.setEndTime(DateUtils.toISO8601(Utils.nDaysAgo(-howManyDaysBackSelectedWeekEnd)*1000L));



        final UserManager um = UserManager.getInstance();


        // Holds its own reference to the dialog so every callback path can close it.
        final class ActualGetEventsCallback extends GetEventsCallback{
            ProgressDialog progress;
            public ActualGetEventsCallback(ProgressDialog pd){
                progress = pd;
            }

            public void onGetEventsSuccess(Events evts) {

                // A null or empty result, or one that comes after the fragment was taken out,
                // stores nothing and only closes the dialog.
                if (evts != null && evts.getEvents().size() > 0 && isAdded()) {
                    // isAdded was checked first, so getActivity is available here.
                    EventsDB evsDB = new EventsDB(getActivity());

                    List<EventStruct> evs = new ArrayList<EventStruct>();

                    for (Event ev : evts.getEvents()) {//go through all events
                        // An exception stops only the current event; entries already collected
                        // from it stay in evs, and the next event is still processed.
                        try {

                                {

                                    long ts = DateUtils.toMillis(ev.getStartTime());
                                    // Each event is filed under the day of its start time, using
                                    // the same nDaysAgo key prefix that loadDataFromCache reads.
                                    int nDays = Utils.daysDiffernceFromToday(ts);

                                    Iterator<AttributeMap.Entry> iter = ev.getAttributes().getEntry().iterator();
                                    while (iter.hasNext()) {
                                        AttributeMap.Entry entry = iter.next();
                                        EventStruct es = new EventStruct();
                                        // The key uses the event label, not the attribute name, so
                                        // every attribute of one event gets the same key.
                                        es.key = String.valueOf(Utils.nDaysAgo(-nDays)) + "." + ev.getLabel();
                                        es.value = entry.getValue().getValue();
                                        es.label = ev.getLabel();
                                        es.type = ev.getType();
                                        es.startDate = ev.getStartTime();
                                        es.endDate = ev.getEndTime();
                                        es.descriptor = entry.getValue().getDescriptor();
                                        evs.add(es);
                                    }

                                }
                        }
                        catch (Exception e){

                        }

                    }

                    // All entries are written in one call before the chart reloads.
                    evsDB.addEventList(evs);

                    //refresh chart
                    loadDataFromCache(false);

                }
                progress.dismiss();
            }
            public void onGetEventsHTTPError(HTTPException exception){
               progress.dismiss();
                Log.d("TEST", "onGetEventsHTTPError");
            }
            public void onGetEventsError(Exception exception){
                progress.dismiss();
                // The toast uses the dialog's context because the fragment may already be
                // detached.
                Toast.makeText(progress.getContext().getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
                Log.d("TEST", "onGetEventsHTTPError");
                Log.d("TEST", "onGetEventsError");
            }
        }

        um.getEventsByExample(getActivity().getApplicationContext(), example , new ActualGetEventsCallback(progress));


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        // The spinner items double as metric names and EventsDB key suffixes.
        mSelected = (String) parent.getItemAtPosition(position);
        // An empty item changes nothing and does not reload.
        if(!mSelected.equals("")){
            // A metric not named here keeps the previous unit.
            if(mSelected.equals("steps")) mUnit = " ";
            else
            if(mSelected.equals("elevation")) mUnit = " m";
            else
            if(mSelected.equals("calories")) mUnit = " kcal";
            else
            if(mSelected.equals("distance")) {
                // " km" is the default; a stored DISTANCE_UOM setting replaces it, and
                // Utils.convertValue converts to that unit in loadDataFromCache.
                mUnit = " km";
                //override with user pereference;
                Settings settings = new Settings(getActivity().getApplicationContext());
                SettingsDBEntry pref = settings.getSettingFromKey("DISTANCE_UOM");
                if(pref!=null) mUnit = pref.value1;
            }else

            if(mSelected.equals("soft")) mUnit = " s";
            else
           if(mSelected.equals("moderate")) mUnit = " s";
           else
            if(mSelected.equals("intense")) mUnit = " s";
            else
            if(mSelected.equals("wakeupduration")) mUnit = " s";  //sleep
            else
            if(mSelected.equals("lightsleepduration")) mUnit = " s"; //sleep
            else
            if(mSelected.equals("deepsleepduration")) mUnit = " s"; //sleep
            else
            if(mSelected.equals("durationtosleep")) mUnit = " s"; //sleep
            else
            if(mSelected.equals("wakeupcount")) mUnit = " "; //sleep
            else
            if(mSelected.equals("sleep")) mUnit = " h"; //sleep

            // Each new metric reloads with fetching allowed, for the week currently shown.
            loadDataFromCache(true);
        }


    }



    /**
     * 0 is the current week; -n is n weeks back.
     */
    int nSelectedWeek = 0;
    /**
     * Goes back at most to -7: the check runs before the decrement, so -6 becomes -7, which then
     * stops.
     */
    public void oneWeekBack(View view){

        if(nSelectedWeek>-7){
            nSelectedWeek--;
            loadDataFromCache(true);
        }


    }
    /**
     * Stops at 0, the current week.
     */
    public void oneWeekForth(View view){
        if(nSelectedWeek<0) {
            nSelectedWeek++;
            loadDataFromCache(true);
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Metric name, used both as the key suffix and as the data set label.
     */
    String mSelected = "steps";
    BarDataSet mDataSet;
    BarChart mBarChart;
    TextView tvAverage, tvTotal, tvTitle;

    /**
     * Unit suffix with a leading space, shown after the average and total and passed to the chart.
     */
    String mUnit = "";

    @Override
    public void onValueSelected(Entry e, int dataSetIndex) {

    }

    @Override
    public void onNothingSelected() {

    }

    boolean bLoading = true;
}
