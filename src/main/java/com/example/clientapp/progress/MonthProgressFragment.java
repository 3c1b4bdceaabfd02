/*
 * Shows one health measurement, picked from a spinner, as a line chart over a 30-day window that
 * the user moves back and forth by swiping. drawChart first fills the chart from the local events
 * cache. Only when some day there is missing or unreadable does it either request the window's
 * events from the server through UserManager or, offline, show an alert. Sleep takes two chained
 * requests, light then deep, whose durations are summed into hours. Each draw path rebuilds the
 * shared label list and data set from mSelected and nSelectedMonth, so both must be set before
 * drawChart runs.
 */
package com.example.clientapp.progress;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.LimitLine;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to its own spinner, so each selection change stores the label, picks the unit and
 * redraws.
 */
public class MonthProgressFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	/**
	 * The chart that every draw path fills; its data is replaced on each draw and cleared when a
	 * fetch returns nothing.
	 */
	LineChart mLineChart;
	/**
	 * The one data set drawn. Each draw path creates a new one labelled with mSelected, and the
	 * deep sleep callback adds points to the one chartSleep created.
	 */
	LineDataSet mHPDataSet;
	LineDataSet mWeightDataSet;
	/**
	 * X axis labels, one per point and in the same order, so a point's x index is its label's
	 * position in this list.
	 */
	ArrayList<String> mxVals;
	Spinner mSelectedValue;
	TextView tvTitle;
	
	/**
	 * Unit shown by the chart. It is set per label in onItemSelected and overwritten by the
	 * converted descriptor when distance values are drawn; labels with no case there keep the
	 * previous unit.
	 */
	String mUnit = "";
	/**
	 * Label of the measurement to chart, used as the cache key suffix, the request label and the
	 * attribute key matched in results; it holds the heart pulse label until the spinner reports a
	 * selection.
	 */
	String mSelected = "Heart Pulse";	
	/**
	 * Which 30-day window is shown: 0 is the latest, -1 the one before it, and so on; swipes keep
	 * it at 0 or below.
	 */
	int nSelectedMonth = 0;    
    /**
     * Inflates the layout, fills the spinner from the measurement_type array and sets up the swipe
     * handlers and chart styling. It draws nothing itself; drawing starts in onItemSelected or in
     * a swipe.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.line_chart, container, false);
    	mLineChart = (LineChart) rootView.findViewById(R.id.chart);
    	mSelectedValue = (Spinner)rootView.findViewById(R.id.measure_spinner);    	
    	tvTitle = (TextView)rootView.findViewById(R.id.tvMonthTitle);
    	
    	ArrayAdapter<CharSequence>  adapter = ArrayAdapter.createFromResource(getActivity(), R.array.measurement_type, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSelectedValue.setAdapter(adapter);
        mSelectedValue.setOnItemSelectedListener(this);

        mLineChart.setBackgroundColor(Color.BLACK);
    	
    	// Every new view starts at the current window, which its title names.
    	nSelectedMonth = 0;
    	tvTitle.setText(getActivity().getResources().getString(R.string.current_month));
        mLineChart.setOnTouchListener(new OnSwipeTouchListener(getActivity().getApplicationContext()) {
        	// Moves one window further back with no lower bound; -1 gets its own title, and -3
        	// reads as "3" followed by the months_ago string.
        	public void onSwipeRight() {
        		Log.d("SWIPE_TEST","Right");
        		nSelectedMonth--;
        		if (nSelectedMonth == -1)
        			tvTitle.setText(getActivity().getResources().getString(R.string.last_month));
        		else
            		tvTitle.setText(String.valueOf(-nSelectedMonth) + " " + getActivity().getResources().getString(R.string.months_ago));
        		drawChart();
        	}
        	public void onSwipeLeft() {
        		Log.d("SWIPE_TEST","Left");
        		// Moving forward stops at 0, so a left swipe on the current window neither changes
        		// the title nor redraws.
        		if (nSelectedMonth < 0) {
        			nSelectedMonth++;
	        		if (nSelectedMonth == 0)
	        			tvTitle.setText(getActivity().getResources().getString(R.string.current_month));
        			else if (nSelectedMonth == -1)
						tvTitle.setText(getActivity().getResources().getString(R.string.last_month));
					else
						tvTitle.setText(String.valueOf(-nSelectedMonth) + " " + getActivity().getResources().getString(R.string.months_ago));
	        		drawChart();
        		}
        	}
        	
        });
        
        mLineChart.getYLabels().setTextColor(Color.WHITE);
        mLineChart.setBackgroundColor(0);
        mLineChart.setDrawLegend(false);

    	return rootView;
    }
    
    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    protected boolean connected()
    {
    	ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	if (networkInfo != null && networkInfo.isConnected())
    		return true;
    	return false;
    }
    
    /**
     * Entry point for every redraw. The cache draw always runs first and puts whatever it found on
     * screen; a server request, when made, replaces that chart once its callback arrives.
     */
    public void drawChart()
    {
    	if (!chartFromCache())
        {
        	if (connected())
        	{
        		// Sleep is the sum of two labels fetched by two requests, so it goes through
        		// chartSleep; every other label takes a single request.
        		if (!mSelected.equals("sleep"))
        			chart();
        		else
        			chartSleep();
            }
            else
            {
            	// Offline with an incomplete cache: the partly filled cache chart stays on screen
            	// and this alert only tells the user so.
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			builder.setMessage("Internet Connection  Required");    			
    			builder.setCancelable(true);
    			builder.setTitle("Loading data from cache");
    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int id)
    				{
    					dialog.cancel();
    				}
    			});
    			
    			AlertDialog alert = builder.create();
    			alert.show();
    			StyleUtils.progressDialogRestyling(getActivity().getApplicationContext(), alert);
            }
        }        
    }    
    
    /**
     * Fills the chart from cached per-day events for the 30 days of the selected window and
     * returns true only if every day was present and parsed. The chart is set and invalidated even
     * when it returns false, so a partial cache still shows until a fetch replaces it.
     */
    public boolean chartFromCache() {

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        mHPDataSet = new LineDataSet(yVals, mSelected);
        mHPDataSet.setLineWidth(5f);
		mxVals = new ArrayList<String>();
	
		Calendar c = new GregorianCalendar();
		
		// Days from today to the window's first day, nSelectedMonth * 30 - 30: window 0 gives -30
		// and window -2 gives -90.
		int nDaysBack = -nSelectedMonth * -30 - 30;
		c.add(Calendar.DAY_OF_MONTH, nDaysBack);
		// Both bounds start at 0, so the y range always includes zero even when every value is
		// positive.
		Float maxY = 0f;
		Float minY = 0f;
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(mHPDataSet);
		
		EventsDB evDB = new EventsDB(getActivity());
		Settings st = new Settings(getActivity());
		boolean bDataInCache = true;
		// Walks the window oldest day first: with nDaysBack -30 the offset passed to nDaysAgo runs
		// from 30 down to 1, and with -60 from 60 down to 31.
		for (int i = 0; i < 30; i++) {
			// If reading or parsing a cached day throws, that day is skipped and the cache counts
			// as incomplete.
			try
			{
				// Cache keys are the day string from nDaysAgo, a dot and the label, the same form
				// the today lookup in chart() builds from Utils.today().
				String key = String.valueOf(Utils.nDaysAgo(-nDaysBack - i)) + "." + mSelected;
				// Sleep has no cached value of its own. The day's light sleep entry is the base,
				// so a missing light entry marks the day as missing even when deep sleep is
				// cached.
				if (mSelected.equals("sleep"))
					key = String.valueOf(Utils.nDaysAgo(-nDaysBack - i)) + "." + "lightsleepduration";
				EventStruct es = evDB.getEventFromKey(key);
				
				if (es == null)
				{
			        bDataInCache = false;
				}
				else
				{
					Float y = 0f;
					Date d = DateUtils.toDate(es.startDate);
					y = Float.parseFloat(es.value);
					mxVals.add(DateUtils.toFormat(d, DateUtils.getDayMonthYearFormat()));
					// Cached distance goes through Utils.convertValue with its descriptor toward
					// the unit preference, km when none is stored, and the returned descriptor
					// becomes the chart unit.
					if (mSelected.equals("distance"))	
					{
						SettingsDBEntry pref = st.getSettingFromKey("DISTANCE_UOM");
						String distance_UoM = "km";
						if (pref != null)
						{
							distance_UoM = pref.value1;
						}
						EntryValue ev = new EntryValue();
						ev.setValue(es.value);
						ev.setDescriptor(es.descriptor);
						Utils.convertValue(ev, distance_UoM);
						y = Float.parseFloat(ev.getValue());
						mUnit = ev.getDescriptor();
					}
					else if (mSelected.equals("sleep"))	
					{
						// Deep sleep for the same day is added when cached; without it the day
						// shows light sleep alone. The sum is divided by 3600 to turn seconds into
						// hours, matching the " h" unit onItemSelected sets for sleep.
						String deepSleepKey = String.valueOf(Utils.nDaysAgo(-nDaysBack - i)) + "." + "deepsleepduration";
						EventStruct evDeepSleep = evDB.getEventFromKey(deepSleepKey);
						if (evDeepSleep != null)
							y = y + Float.parseFloat(evDeepSleep.value);
						y = y / 3600;
					}
					
					// The x index is the position of this day's label, so days missing from the
					// cache leave no gap between the labels and the points.
					Entry entry = new Entry(y, mxVals.size() - 1);
					// Extremes are taken after any conversion, so they are in the plotted unit.
					if (y > maxY)
						maxY = y;
					if (y < minY)
						minY = y;
					mHPDataSet.addEntry(entry);
				}
			}
			catch (Exception e)
			{
				bDataInCache = false;
			}
		}
		LineData data = new LineData(mxVals,dataSets);
		mLineChart.setData(data);
		
		// Dashed reference lines at fixed values are added for steps and heart pulse only; other
		// labels get none.
		if (mSelected.equals("steps"))
		{
			LimitLine ll = new LimitLine(10000); // set where the line
																// should be
			ll.setLineColor(Color.GREEN);
			ll.setLineWidth(3f);
			ll.enableDashedLine(25f, 5f, 1f);
			data.addLimitLine(ll);
		}
		else if (mSelected.equals("Heart Pulse"))
		{
			LimitLine ll = new LimitLine(50); // set
																	// where
																	// the line
																	// should
																	// be
			ll.setLineColor(Color.GREEN);
			ll.setLineWidth(3f);
			ll.enableDashedLine(25f, 5f, 1f);
			data.addLimitLine(ll);

			ll = new LimitLine(85);
			ll.setLineColor(Color.YELLOW);
			ll.setLineWidth(3f);
			ll.enableDashedLine(25f, 5f, 1f);
			data.addLimitLine(ll);

			ll = new LimitLine(95);
			ll.setLineColor(Color.RED);
			ll.setLineWidth(3f);
			ll.enableDashedLine(25f, 5f, 1f);
			data.addLimitLine(ll);
		}
		
		// Pads the y range by a tenth of its span on each side: values from 60 to 90 give minY 0
		// and maxY 90, so range is 9 and the axis runs from -9 to 99.
		float range = (maxY - minY) * 0.1f;
		mLineChart.setYRange(minY - range, maxY + range, true);

		Legend leg = mLineChart.getLegend();
		mLineChart.setUnit(mUnit);
		mLineChart.getXLabels().setTextColor(Color.WHITE);
		mLineChart.getData().getDataSetByIndex(0).setColor(getActivity().getResources().getColor(R.color.apptheme_color));
		mLineChart.getData().getDataSetByIndex(0).setCircleColor(getActivity().getResources().getColor(R.color.apptheme_color));
		mLineChart.getPaint(5).setColor(Color.WHITE);
		leg.setTextColor(Color.WHITE);
		
		
		mLineChart.invalidate();
        // False sends drawChart on to the network request or to the offline alert.
        return bDataInCache;
    }  
    
    
    /**
     * Requests the selected label's events for the current window from the server and draws them
     * in the callback. A progress dialog is shown first and handed to the callback, which
     * dismisses it on each outcome.
     */
    public void chart() {
        
        ArrayList<Entry> yVals = new ArrayList<Entry>();      
        mHPDataSet = new LineDataSet(yVals, mSelected);
        mHPDataSet.setLineWidth(5f);
		mxVals = new ArrayList<String>();       
        
       
    	// The dialog is indeterminate and stays up until a callback dismisses it.
    	ProgressDialog progress = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);
    	StyleUtils.progressDialogRestyling(getActivity().getApplicationContext(), progress);
        


		Event example = new Event();
		Calendar cStart = new GregorianCalendar();
		// Same window as chartFromCache: the start is nDaysBack days from now and the end 31 days
		// after that, so window 0 runs from 30 days ago to tomorrow.
		int nDaysBack = -nSelectedMonth * -30 - 30;
		cStart.add(Calendar.DAY_OF_MONTH, nDaysBack);
		Calendar cEnd = new GregorianCalendar();
		cEnd.add(Calendar.DAY_OF_MONTH, nDaysBack + 31);
		example.setStartTime(DateUtils.toISO8601(cStart.getTimeInMillis()));
		example.setEndTime(DateUtils.toISO8601(cEnd.getTimeInMillis()));
		// The label picks which events the server returns; the callback then matches the same
		// string as the attribute key.
		example.setLabel(mSelected);

		// Create the callback object
		final class ActualGetEventsCallback extends GetEventsCallback {
			/**
			 * Dialog shown by chart(), kept so each callback can dismiss it.
			 */
			ProgressDialog progress;

			public ActualGetEventsCallback(ProgressDialog pd) {
				progress = pd;
			}

			// Called for a successful result with the fetched events.
			@Override
			public void onGetEventsSuccess(Events evts) {
				// A null or empty result, or one that comes after the fragment was taken out,
				// clears the chart. The progress dialog is dismissed on every path, success or
				// error.
				if (evts != null && evts.getEvents().size() > 0 && isAdded())
				{
					int i = 0;
					
					Float maxY = 0f;
					Float minY = 0f;
					ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
					dataSets.add(mHPDataSet);
					
					Settings st = new Settings(getActivity());
					List<Event> evList=evts.getEvents();
					// Sorts oldest first by start time in whole seconds; a start time that fails
					// to parse makes that pair compare as equal.
					Collections.sort(evList, new Comparator<Event>() {
					    @Override
					    public int compare(Event lhs, Event rhs) {
					    	try {
					    		Long ls = DateUtils.toMillis(lhs.getStartTime())/1000;
					    		Long rs = DateUtils.toMillis(rhs.getStartTime())/1000;
						        int i = (int) (ls - rs );
						        Log.d("GRAPH_DEBUG", "ls: " + ls + " rs: " + rs + " diff: " + String.valueOf(i));
						        return i;
					    	}
					    	catch (ParseException e)
					    	{
					    		e.printStackTrace();
					    		Log.d("GRAPH_DEBUG", "AAAAAAAAAhhhhhhhhhhHI");
					    		return 0;
					    	}
					    }
					});
					// An exception while reading an event skips the rest of that event, and the
					// loop moves on to the next one.
					for (Iterator<Event> it=evList.iterator();it.hasNext();) {
						Event ev = it.next();
						try
						{
							Float y = 0f;
							Iterator<AttributeMap.Entry> iter=ev.getAttributes().getEntry().iterator();
							while (iter.hasNext()) {
								AttributeMap.Entry item = iter.next();			
								// Only attributes whose key equals the selected label give points.
								// i counts points added, so each point's x index matches the label
								// just added and events without the key leave no gap.
								if (item.getKey().equals(mSelected))
								{
									Date d = DateUtils.toDate(ev.getStartTime());
									y = Float.parseFloat(item.getValue().getValue());
									mxVals.add(DateUtils.toFormat(d, DateUtils.getDayMonthYearFormat()));
									if (mSelected.equals("distance"))	
									{
										SettingsDBEntry pref = st.getSettingFromKey("DISTANCE_UOM");
										String distance_UoM = "km";
										if (pref != null)
										{
											distance_UoM = pref.value1;
										}
										EntryValue distanceValue = new EntryValue();
										distanceValue.setValue(item.getValue().getValue());
										distanceValue.setDescriptor(item.getValue().getDescriptor());
										Utils.convertValue(distanceValue, distance_UoM);
										y = Float.parseFloat(distanceValue.getValue());
										mUnit = distanceValue.getDescriptor();
									}
				    			Entry entry = new Entry(y, i);
				    			if (y > maxY)
				    				maxY = y;
				    			if (y < minY)
				    				minY = y;
								mHPDataSet.addEntry(entry);
								Log.d("GRAPH_DEBUG", String.valueOf(DateUtils.toMillis(ev.getStartTime())) + "  " + String.valueOf(i) + " " + item.getValue().getValue());
								i++;
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					EventsDB s = new EventsDB(getActivity().getApplicationContext());                 
	                // Today's value is read from the cache under the key for today joined with
	                // the label, and it is appended after the fetched events of the current window
	                // only, as the next point under today's date. This is skipped for sleep and
	                // wake-up labels.
	                if (nSelectedMonth == 0 && !mSelected.contains("sleep") && !mSelected.contains("wakeupduration") && !mSelected.contains("wakeupcount"))
	                {
						EventStruct sr = s.getEventFromKey(Utils.today()+"."+mSelected);
						if (sr != null) {
							mxVals.add(DateUtils.toFormat(new Date(), DateUtils.getDayMonthYearFormat()));
	        				float dCurrY = Float.parseFloat(sr.value);
	        				Entry todayEntry = new Entry(dCurrY, i);
	        				mHPDataSet.addEntry(todayEntry);
							Log.d("GRAPH_DEBUG", "TODAY  " + String.valueOf(i) + " " + sr.value);
	        			}
					}
					
					// The data object is built from the label list and the one data set, then
					// given to the chart before the reference lines are added to it.
					LineData data = new LineData(mxVals,dataSets);
					mLineChart.setData(data);
					
					if (mSelected.equals("steps"))
					{
						LimitLine ll = new LimitLine(10000); // set where the line
																			// should be
						ll.setLineColor(Color.GREEN);
						ll.setLineWidth(3f);
						ll.enableDashedLine(25f, 5f, 1f);
						data.addLimitLine(ll);
					}
					else if (mSelected.equals("Heart Pulse"))
					{
						LimitLine ll = new LimitLine(50); // set
																				// where
																				// the line
																				// should
																				// be
						ll.setLineColor(Color.GREEN);
						ll.setLineWidth(3f);
						ll.enableDashedLine(25f, 5f, 1f);
						data.addLimitLine(ll);

						ll = new LimitLine(85);
						ll.setLineColor(Color.YELLOW);
						ll.setLineWidth(3f);
						ll.enableDashedLine(25f, 5f, 1f);
						data.addLimitLine(ll);

						ll = new LimitLine(95);
						ll.setLineColor(Color.RED);
						ll.setLineWidth(3f);
						ll.enableDashedLine(25f, 5f, 1f);
						data.addLimitLine(ll);
					}
					
					// Same padding as the cache path, here from the fetched values.
					float range = (maxY - minY) * 0.1f;
					mLineChart.setYRange(minY - range, maxY + range, true);

					Legend leg = mLineChart.getLegend();
					mLineChart.getXLabels().setTextColor(Color.WHITE);
					mLineChart.setUnit(mUnit);
					mLineChart.getData().getDataSetByIndex(0).setColor(getActivity().getResources().getColor(R.color.apptheme_color));
					mLineChart.getData().getDataSetByIndex(0).setCircleColor(getActivity().getResources().getColor(R.color.apptheme_color));
					mLineChart.getPaint(5).setColor(Color.WHITE);
					leg.setTextColor(Color.WHITE);
			        mLineChart.invalidate();
				}
				else
				{
					// Nothing fetched, or the fragment no longer attached: the chart is emptied,
					// which also removes the cache drawing.
					mLineChart.clear();
				}
				progress.dismiss();
			}

			// Called for an HTTP error
			@Override
			public void onGetEventsHTTPError(HTTPException exception) {
				// An HTTP error only closes the dialog and logs; the chart keeps what the cache
				// draw put there.
				progress.dismiss();
				Log.d("TEST", "onGetEventsHTTPError");
			}

			// Called for a general error
			@Override
			public void onGetEventsError(Exception exception) {
				// A general error also shows a long toast, built from the dialog's context.
				progress.dismiss();
		    	Toast.makeText(progress.getContext().getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
				Log.d("TEST", "onGetEventsHTTPError");
				Log.d("TEST", "onGetEventsError");
			}

		}

		// Access the UserManager singleton...
		UserManager um = UserManager.getInstance();
		// and make the call...
		um.getEventsByExample(getActivity().getApplicationContext(), example,
				new ActualGetEventsCallback(progress));
    }
    
	/**
	 * Stores the chosen label, picks its unit and redraws; each branch compares the exact item
	 * string from the measurement_type array.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mSelected = (String)parent.getItemAtPosition(position);
        if (mSelected.equals("steps"))
		    mUnit = " ";
        else if (mSelected.equals("elevation"))
        	mUnit = " m";
        else if (mSelected.equals("calories"))
        	mUnit = " kcal";
        else if (mSelected.equals("distance"))
		{
			// Distance defaults to " km" and is replaced by the stored unit preference's value1
			// when one exists; drawing distance then overwrites it again with the converted
			// descriptor.
			mUnit = " km";
			SettingsDBEntry pref = new Settings(getActivity().getApplicationContext()).getSettingFromKey("DISTANCE_UOM");
			if (pref != null)
			{
				mUnit = pref.value1;
			}
		}
        else if (mSelected.equals("soft"))
        	mUnit = " s";
        else if (mSelected.equals("moderate"))
        	mUnit = " s";
        else if (mSelected.equals("intense"))
        	mUnit = " s";
        else if (mSelected.equals("wakeupduration"))
        	mUnit = " s";
        else if (mSelected.equals("lightsleepduration"))
        	mUnit = " s";
        else if (mSelected.equals("deepsleepduration"))
        	mUnit = " s";
        else if (mSelected.equals("durationtosleep"))
        	mUnit = " s";
        else if (mSelected.equals("wakeupcount"))
        	mUnit = " ";
        else if (mSelected.equals("sleep"))
        	mUnit = " h";
        
        // Redraws for the new label in the window currently shown; the window is not reset.
        drawChart();
	}

	/**
	 * Nothing to do when the selection clears; the chart keeps its last drawing.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}  
	

	/**
	 * First half of the sleep fetch: requests light sleep durations for the window and, on
	 * results, chains getDeepSleepEvents, which draws both. The data set and labels are reset here
	 * because the deep sleep callback adds to them.
	 */
	private void chartSleep() {

		ArrayList<Entry> yVals = new ArrayList<Entry>();
		mHPDataSet = new LineDataSet(yVals, mSelected);
		mHPDataSet.setLineWidth(5f);
		mxVals = new ArrayList<String>();

		ProgressDialog progress = ProgressDialog.show(getActivity(),
				getResources().getString(R.string.loading), getResources()
						.getString(R.string.please_wait), true);
		StyleUtils.progressDialogRestyling(getActivity().getApplicationContext(), progress);
		
		Event example = new Event();
		Calendar cStart = new GregorianCalendar();
		int nDaysBack = -nSelectedMonth * -30 - 30;
		cStart.add(Calendar.DAY_OF_MONTH, nDaysBack);
		Calendar cEnd = new GregorianCalendar();
		cEnd.add(Calendar.DAY_OF_MONTH, nDaysBack + 31);
		example.setStartTime(DateUtils.toISO8601(cStart.getTimeInMillis()));
		example.setEndTime(DateUtils.toISO8601(cEnd.getTimeInMillis()));
		// The request label is fixed to light sleep whatever mSelected holds; deep sleep is
		// fetched separately.
		example.setLabel("lightsleepduration");

		// Create the callback object
		final class ActualGetLightSleepEventsCallback extends GetEventsCallback {
			ProgressDialog progress;

			public ActualGetLightSleepEventsCallback(ProgressDialog pd) {
				progress = pd;
			}

			// Called for a successful result; chains the deep sleep request.
			@Override
			public void onGetEventsSuccess(Events evts) {
				// With light sleep results, while the fragment is added, the progress dialog is
				// handed on to the deep sleep request and dismissed there. Otherwise it is
				// dismissed here and the chart is left unchanged.
				if (evts != null && evts.getEvents().size() > 0 && isAdded()) {
					getDeepSleepEvents(progress, evts);
				}
				else
				{
					progress.dismiss();
				}
			}

			// Called for an HTTP error
			@Override
			public void onGetEventsHTTPError(HTTPException exception) {
				progress.dismiss();
				Log.d("TEST", "onGetEventsHTTPError");
			}

			// Called for a general error
			@Override
			public void onGetEventsError(Exception exception) {
				progress.dismiss();
		    	Toast.makeText(progress.getContext().getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
				Log.d("TEST", "onGetEventsHTTPError");
				Log.d("TEST", "onGetEventsError");
			}

		}

		// Access the UserManager singleton...
		UserManager um = UserManager.getInstance();
		// and make the call...
		um.getEventsByExample(getActivity().getApplicationContext(), example,
				new ActualGetLightSleepEventsCallback(progress));
	}  
	
	/**
	 * Second half of the sleep fetch: requests deep sleep for the window, recomputed from
	 * nSelectedMonth, and keeps the light sleep events so its callback can pair them by night. pd
	 * is the dialog shown by chartSleep, and this request's callback dismisses it.
	 */
	public void getDeepSleepEvents(final ProgressDialog pd, final Events evs)
	{
		Event example = new Event();
		Calendar cStart = new GregorianCalendar();
		int nDaysBack = -nSelectedMonth * -30 - 30;
		cStart.add(Calendar.DAY_OF_MONTH, nDaysBack);
		Calendar cEnd = new GregorianCalendar();
		cEnd.add(Calendar.DAY_OF_MONTH, nDaysBack + 31);
		example.setStartTime(DateUtils.toISO8601(cStart.getTimeInMillis()));
		example.setEndTime(DateUtils.toISO8601(cEnd.getTimeInMillis()));
		example.setLabel("deepsleepduration");

		// Create the callback object
		final class ActualGetDeepSleepEventsCallback extends GetEventsCallback {
			ProgressDialog progress;
			/**
			 * Light sleep events from the first request.
			 */
			Events _evs;
			public ActualGetDeepSleepEventsCallback(ProgressDialog pd, Events evs) {
				progress = pd;
				_evs = evs;
			}

			// Called for a successful result; combines deep and light sleep into hours.
			@Override
			public void onGetEventsSuccess(Events evts) {
				// If no deep sleep events come back, or the fragment was taken out, the chart is
				// cleared even when light sleep was returned.
				if (evts != null && evts.getEvents().size() > 0 && isAdded())
				{
					int i = 0;
					
					Float maxY = 0f;
					Float minY = 0f;
					ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
					dataSets.add(mHPDataSet);
					
					List<Event> evList=evts.getEvents();
					Collections.sort(evList, new Comparator<Event>() {
					    @Override
					    public int compare(Event lhs, Event rhs) {
					    	try {
					    		Long ls = DateUtils.toMillis(lhs.getStartTime())/1000;
					    		Long rs = DateUtils.toMillis(rhs.getStartTime())/1000;
						        int i = (int) (ls - rs );
						        Log.d("GRAPH_DEBUG", "ls: " + ls + " rs: " + rs + " diff: " + String.valueOf(i));
						        return i;
					    	}
					    	catch (ParseException e)
					    	{
					    		e.printStackTrace();
					    		Log.d("GRAPH_DEBUG", "AAAAAAAAAhhhhhhhhhhHI");
					    		return 0;
					    	}
					    }
					});
					List<Event> evLightSleepList = _evs.getEvents();
					Collections.sort(evLightSleepList, new Comparator<Event>() {
					    @Override
					    public int compare(Event lhs, Event rhs) {
					    	try {
					    		Long ls = DateUtils.toMillis(lhs.getStartTime())/1000;
					    		Long rs = DateUtils.toMillis(rhs.getStartTime())/1000;
						        int i = (int) (ls - rs );
						        Log.d("GRAPH_DEBUG", "ls: " + ls + " rs: " + rs + " diff: " + String.valueOf(i));
						        return i;
					    	}
					    	catch (ParseException e)
					    	{
					    		e.printStackTrace();
					    		Log.d("GRAPH_DEBUG", "AAAAAAAAAhhhhhhhhhhHI");
					    		return 0;
					    	}
					    }
					});
					
					for (Iterator<Event> it=evList.iterator();it.hasNext();) {
						Event ev = it.next();
						// Each deep sleep event is paired with the light sleep event of the same
						// night, the one with the same start time, and with its
						// "lightsleepduration" attribute. A night without light sleep counts it
						// as 0.
						try
						{
							Float y = 0f;
							Float light = 0f;
							// Start times are compared as strings; if several light events share
							// one, the last match's value is used.
							for (Event evLight : evLightSleepList)
								if (evLight.getStartTime().equals(ev.getStartTime()))
									for (AttributeMap.Entry itemLight : evLight.getAttributes().getEntry())
										if (itemLight.getKey().equals("lightsleepduration"))
											light = Float.parseFloat(itemLight.getValue().getValue());
							// Only deep sleep events produce points, so a night with light sleep
							// but no deep sleep event is not charted.
							Iterator<AttributeMap.Entry> iter=ev.getAttributes().getEntry().iterator();
							while (iter.hasNext()) {
								AttributeMap.Entry item = iter.next();			
								if (item.getKey().equals("deepsleepduration"))
								{
									Date d = DateUtils.toDate(ev.getStartTime());
									// Seconds summed and turned into hours: 5400 deep plus 18000
									// light gives 23400 / 3600 = 6.5.
									y = (Float.parseFloat(item.getValue().getValue()) + light)/3600;
									mxVals.add(DateUtils.toFormat(d, DateUtils.getDayMonthYearFormat()));
				    			Entry entry = new Entry(y, i);
				    			if (y > maxY)
				    				maxY = y;
				    			if (y < minY)
				    				minY = y;
								mHPDataSet.addEntry(entry);
								Log.d("GRAPH_DEBUG", String.valueOf(DateUtils.toMillis(ev.getStartTime())) + "  " + String.valueOf(i) + " " + item.getValue().getValue());
								i++;
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					
					LineData data = new LineData(mxVals,dataSets);
					mLineChart.setData(data);
					
					// A single reference line at 8 on the hours axis for the sleep label.
					if (mSelected.equals("sleep"))
					{
						LimitLine ll = new LimitLine(8); // set
																				// where
																				// the line
																				// should
																				// be
						ll.setLineColor(Color.GREEN);
						ll.setLineWidth(3f);
						ll.enableDashedLine(25f, 5f, 1f);
						data.addLimitLine(ll);
					}
					
					// With nights of at most 6.5 hours and minY 0, range is 0.65 and the axis runs
					// from -0.65 to 7.15.
					float range = (maxY - minY) * 0.1f;
					mLineChart.setYRange(minY - range, maxY + range, true);

					Legend leg = mLineChart.getLegend();
					mLineChart.getXLabels().setTextColor(Color.WHITE);
					mLineChart.setUnit(mUnit);
					mLineChart.getData().getDataSetByIndex(0).setColor(getActivity().getResources().getColor(R.color.apptheme_color));
					mLineChart.getData().getDataSetByIndex(0).setCircleColor(getActivity().getResources().getColor(R.color.apptheme_color));
					mLineChart.getPaint(5).setColor(Color.WHITE);
					leg.setTextColor(Color.WHITE);
					mLineChart.invalidate();
				}
				else
				{
					// Clearing here also drops the cache drawing made before the requests.
					mLineChart.clear();
				}
				// Dismisses the dialog shown by chartSleep, ending the chained fetch.
				progress.dismiss();
			}

			// Called for an HTTP error
			@Override
			public void onGetEventsHTTPError(HTTPException exception) {
				progress.dismiss();
				Log.d("TEST", "onGetEventsHTTPError");
			}

			// Called for a general error
			@Override
			public void onGetEventsError(Exception exception) {
				progress.dismiss();
		    	Toast.makeText(progress.getContext().getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
				Log.d("TEST", "onGetEventsHTTPError");
				Log.d("TEST", "onGetEventsError");
			}

		}

		// Access the UserManager singleton...
		UserManager um = UserManager.getInstance();
		// and make the call...
		um.getEventsByExample(getActivity().getApplicationContext(), example,
				new ActualGetDeepSleepEventsCallback(pd, evs));
	}
}
