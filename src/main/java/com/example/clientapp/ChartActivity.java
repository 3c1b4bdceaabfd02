/*
 * Plots one measurement, chosen in a spinner, as a line chart of server events. Picking an item
 * stores its text in mSelected and calls drawChart, which either shows an error dialog when
 * offline or runs chart(). chart() resets mHPDataSet and mxVals, shows a progress dialog and asks
 * UserManager for events whose label matches. The callback sorts the events by start time, plots
 * each value as one point, appends today's cached value and reference lines for some measures, and
 * then pads the Y range. mHPDataSet, mxVals and mSelected are shared by chart() and the callback,
 * so chart() must reset them before the request is made.
 */
package com.example.clientapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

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
import com.valtazo.RESTLayer.callbacks.GetEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.devices.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own spinner listener, so each new selection redraws the chart.
 */
public class ChartActivity extends Activity implements AdapterView.OnItemSelectedListener {

	LineChart mLineChart;
	   
    Spinner mSelectedValue;
    /**
     * X-axis labels: the label at position n belongs to the entry with x index n, so labels and
     * entries must be added in step.
     */
    ArrayList<String> mxVals;
    
    /**
     * In chart() this holds the one series for whatever measure mSelected names, not only heart
     * pulse.
     */
    LineDataSet mHPDataSet;
    LineDataSet mWeightDataSet;
    
    /**
     * finestra di grafici
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_chart);

        mLineChart = (LineChart) findViewById(R.id.chart);
        
        mSelectedValue = (Spinner) findViewById(R.id.measure_spinner);
		
        // The item text is used both as the event label in the query and as the attribute key
        // matched in the callback, so it must match those keys exactly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.all_measurements, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSelectedValue.setAdapter(adapter);
		mSelectedValue.setOnItemSelectedListener(this);
        
        mLineChart.setBackgroundColor(Color.BLACK);
      //asse y
      mLineChart.getYLabels().setTextColor(Color.WHITE);
    }
    
    /**
     * Builds a sample chart of two series over eight quarter labels with two points each, then
     * applies the same connectivity check as drawChart.
     */
    public void loadData(){
    
    	ArrayList<Entry> valsComp1 = new ArrayList<Entry>();
        ArrayList<Entry> valsComp2 = new ArrayList<Entry>();
        
        mHPDataSet = new LineDataSet(valsComp1, "Heart Pulse");
        mWeightDataSet = new LineDataSet(valsComp2, "Weight");
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        
        dataSets.add(mHPDataSet); // add the datasets
        dataSets.add(mWeightDataSet);
        
        // create a data object with the datasets
       mxVals = new ArrayList<String>();
        
       mxVals.add("1.Q");
       mxVals.add("2.Q");
       mxVals.add("3.Q");
       mxVals.add("4.Q");
       mxVals.add("5.Q");
       mxVals.add("6.Q");
       mxVals.add("7.Q");
       mxVals.add("8.Q");
        
       LineData data = new LineData(mxVals, dataSets);
       
       // set data
       mLineChart.setData(data);
       
       Entry c1e1 = new Entry(0.3f, 0); // 0 == quarter 1
       Entry c1e2 = new Entry(0.5f, 1); // 1 == quarter 2 ...
       mHPDataSet.addEntry(c1e1);
       mHPDataSet.addEntry(c1e2);

       Entry c2e1 = new Entry(0.1f, 0); // 0 == quarter 1
       Entry c2e2 = new Entry(0.2f, 1); // 1 == quarter 2 ...
       mWeightDataSet.addEntry(c2e1);
       mWeightDataSet.addEntry(c2e2);
      
       mLineChart.invalidate();
       // When online, chart() replaces mHPDataSet and mxVals and sets new data on the chart.
       if (connected()){
           chart();
       } else {
       	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		builder.setMessage("Internet Connection  Required");
   		builder.setCancelable(true);
   		builder.setTitle("Error");
   	
   		builder.setPositiveButton("OK",
   		    new DialogInterface.OnClickListener() {
   		        public void onClick(DialogInterface dialog, int id) {
   		            dialog.cancel();
   		            
   		        }
   		});
   		AlertDialog alert = builder.create();
   		alert.show();
       }
        
    }
   
    
    /**
     * Returns false when there is no active network (null info) or when that network is not
     * connected.
     */
    protected boolean connected(){
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	if (networkInfo != null && networkInfo.isConnected()){
    		return true;
    	
    	} else {
    		return false;
    		}
    }
    
    /**
     * Called from onItemSelected with the spinner item's view; the view is not read.
     */
    public void drawChart(View view) {
    	if (connected()){
               chart();
           } else {
           	AlertDialog.Builder builder = new AlertDialog.Builder(this);
       		builder.setMessage("Internet Connection  Required");
       		builder.setCancelable(true);
       		builder.setTitle("Error");
       	
       		builder.setPositiveButton("OK",
       		    new DialogInterface.OnClickListener() {
       		        public void onClick(DialogInterface dialog, int id) {
       		            dialog.cancel();
       		            
       		        }
       		});
       		AlertDialog alert = builder.create();
       		alert.show();
           }
    	
    }
    
	/**
	 * Builds an empty series labelled with mSelected, shows an indeterminate progress dialog and
	 * requests the matching events; the callback fills the series and dismisses the dialog on
	 * every path it takes.
	 */
	public void chart(){
    	
    	ArrayList<Entry> yVals = new ArrayList<Entry>();
        
        mHPDataSet = new LineDataSet(yVals, mSelected);
        
        mHPDataSet.setLineWidth(5);
        
       // Labels are appended only for plotted points, so each label's position equals its entry's
       // x index.
       mxVals = new ArrayList<String>();
        
       ProgressDialog progress = ProgressDialog.show(this, 
    		   getResources().getString(R.string.loading), 
				getResources().getString(R.string.please_wait), true);
		StyleUtils.progressDialogRestyling(getApplicationContext(), progress);
       
       // An Event with only its label set acts as the query filter for getEventsByExample.
       Event example = new Event();
	   example.setLabel(mSelected);
       UserManager um = UserManager.getInstance();
       
       // The dialog is handed in through the constructor so each callback method can dismiss it.
       final class ActualGetEventsCallback extends GetEventsCallback{

    	   ProgressDialog progress;
    	   
    	   public ActualGetEventsCallback(ProgressDialog pd){
    		   progress = pd;
    	   }
    	   
   			@Override
   			public void onGetEventsSuccess(Events evts) {
   				// With no events, the chart is cleared and its old data is not kept.
   				if(evts == null || evts.getEvents().size() <= 0){
   					mLineChart.clear();
   				}
   				else{
   					int i = 0;
   					// Both bounds start at 0, so the Y range always includes 0: for values 60 and
   					// 90, minY stays 0, maxY becomes 90, the padding is 9 and the axis runs from
   					// -9 to 99.
   					Float maxY = 0.0f;
   					Float minY = 0.0f;
   					
   					ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
   					dataSets.add(mHPDataSet); // add the datasets
   					
   					List<Event> evList = evts.getEvents();
   					// Sorts ascending by start time in whole seconds; if either time fails to
   					// parse, the pair compares as equal.
   					Collections.sort(evList, new Comparator<Event>() {
   						@Override
   						public int compare(Event lhs, Event rhs) {
   							int i=0;
   							try {
   								Long ls = DateUtils.toMillis(lhs.getStartTime())/1000;
   								Long rs = DateUtils.toMillis(rhs.getStartTime())/1000;
   								i = (int) (ls - rs);
   								Log.d("GRAPH_DEBUG", "ls: " + ls + " rs: " + rs + " diff: " + String.valueOf(i));
   							} catch (ParseException e) {
   								e.printStackTrace();
   								Log.d("GRAPH_DEBUG", "AAAAAAAAAhhhhhhhhhhHI");
   							}  
   							return i;
   						}
   					});
   					
   					for (Iterator<Event> it = evList.iterator(); it.hasNext();) {
   						Event ev = it.next();
   						try {
   							// The result is discarded, but an unparsable start time throws here
   							// and the catch below skips the whole event.
   							DateUtils.toMillis(ev.getStartTime());
   							
   							Iterator<AttributeMap.Entry> iter = ev.getAttributes().getEntry().iterator();
   							while (iter.hasNext()) {
   								AttributeMap.Entry item = iter.next();
   								// Keys are compared with case-sensitive equals; each matching
   								// attribute in one event adds its own point under the same
   								// start-time label.
   								if (item.getKey().equals(mSelected)){
   									// A non-numeric value throws before its label is added and
   									// skips the rest of that event's attributes.
   									Float y = Float.parseFloat(item.getValue().getValue());
   									// The label is added just before the entry whose x index is i,
   									// keeping both lists aligned.
   									mxVals.add(ev.getStartTime());
   									Entry entry = new Entry(y, i);
   									
   									if (y > maxY)
   										maxY = y;
   									if (y < minY)
   										minY = y;
   									
   									mHPDataSet.addEntry(entry);
   									
   									Log.d("GRAPH_DEBUG", String.valueOf(DateUtils.toMillis(ev.getStartTime()))+"  "+String.valueOf(i)+" "+item.getValue().getValue());
   									
   									// With three events holding one matching value each, the
   									// points get x indices 0, 1 and 2, and i ends at 3.
   									i=i+1;
   								}
   								
   							}
   						} catch (Exception e) {}
   					}
   					
   					EventsDB s = new EventsDB(getApplicationContext());
   					// Aggiunta valutazione complessiva se non si trattasse di dati legati allo sleep
   					if (!(mSelected.contains("sleep")) 
   							&& !(mSelected.contains("wakeupduration")) 
   							&& !(mSelected.contains("wakeupcount"))) {
   						// The cache key is today's date, a dot and the selection.
   						EventStruct sr = s.getEventFromKey(Utils.today()+"."+mSelected);
   						// A null result means nothing is cached for today, and no extra point is
   						// added.
   						if (sr != null){
   							mxVals.add(sr.startDate);
   							// The cached value must parse as a float; it is not counted in maxY or
   							// minY.
   							float dCurrY = Float.parseFloat(sr.value);
   							// The x index is i, the next one after the last point, under the
   							// start time of today's cached event.
   							Entry todayEntry = new Entry(dCurrY, i);
   							mHPDataSet.addEntry(todayEntry);
   							Log.d("GRAPH_DEBUG", "TODAY  "+String.valueOf(i)+" "+sr.value);
   						}
   					}
   					
   					// A new LineData with the collected labels and the single series replaces
   					// whatever the chart held.
   					LineData data = new LineData(mxVals, dataSets);
   					mLineChart.setData(data);
   					
   					// The string comparisons are exact: "steps" gets one green line at 10000, and
   					// "Heart Pulse" gets green, yellow and red lines at 50, 85 and 95.
   					if (mSelected.equals("steps")){
   						//IMPOSTAZIONE LINEE DI RIFERIMENTO
   		               LimitLine ll = new LimitLine(10000f);
   		               ll.setLineColor(Color.GREEN);
   		               ll.setLineWidth(3f);
   		               ll.enableDashedLine(25f, 5f, 1f);
   		               data.addLimitLine(ll);
   	               } else 
   		              if (mSelected.equals("Heart Pulse")){
   		               
   		               LimitLine ll = new LimitLine(50f);
   		               ll.setLineColor(Color.GREEN);
   		               ll.setLineWidth(3f);
   		               ll.enableDashedLine(25f, 5f, 1f);
   		               data.addLimitLine(ll);
   		               
   		               LimitLine ll2 = new LimitLine(85f);
   		               ll2.setLineColor(Color.YELLOW);
   		               ll2.setLineWidth(3f);
   		               ll2.enableDashedLine(25f, 5f, 1f);
   		               data.addLimitLine(ll2);
   		               
   		               LimitLine ll3 = new LimitLine(95f);
   		               ll3.setLineColor(Color.RED);
   		               ll3.setLineWidth(3f);
   		               ll3.enableDashedLine(25f, 5f, 1f);
   		               data.addLimitLine(ll3);
   		            }
   					
   					// pad the Y range by 10% of the value span
   					float range = 0.1f * (maxY - minY);
   					mLineChart.setYRange(minY-range, maxY+range, true);
   					
   					Legend leg = mLineChart.getLegend();
   					mLineChart.setBackgroundColor(Color.GRAY);
   					mLineChart.getXLabels().setTextColor(Color.WHITE);
   					mLineChart.getPaint(5).setColor(Color.WHITE);
   					leg.setTextColor(Color.WHITE);
   					
   					mLineChart.invalidate();
   				}
   				// Reached from both success branches, so the dialog closes whether or not anything
   				// was plotted.
   				progress.dismiss();		    
   			}

   			@Override
   			public void onGetEventsHTTPError(HTTPException exception) {
   				progress.dismiss();
   				Log.d("TEST", "onGetEventsHTTPError");		    
   			}

   			@Override
   			public void onGetEventsError(Exception exception) {
   				progress.dismiss();
   				Toast.makeText(getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
   				Log.d("TEST", "onGetEventsHTTPError");		    
   				Log.d("TEST", "onGetEventsError");		    
   			}}
		
		// getting the proper data and displaying it
		um.getEventsByExample(
				getApplicationContext(), 
				example,
				new ActualGetEventsCallback(progress));
       
    }
    
    /**
     * The default matches the heart pulse limit-line case, and chart() uses it until the spinner
     * reports a selection.
     */
    String mSelected = "Heart Pulse";


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The item text becomes both the query label and the attribute key, and the chart is then
		// redrawn.
		mSelected = (String) parent.getItemAtPosition(position);
		drawChart(view);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
