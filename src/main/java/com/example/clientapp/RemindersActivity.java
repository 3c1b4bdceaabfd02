/*
 * Shows the reminders that fall on one chosen day, from today up to seven days ahead, and a
 * summary of how past reminders were acknowledged. On each resume, changeDate reloads the list
 * from the local reminders database and redraws the header. It filters each entry through
 * reminderMatchesSelectedDay against the day offset in nDays, and swiping the list changes nDays
 * and repeats that path. When the local database holds nothing, getReminders fetches reminders
 * from the server, stores each one locally and feeds it through the same filter. The statistics
 * line is computed separately from acknowledgement events in the events database.
 */
package com.example.clientapp;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.clientapp.reminders.ReminderWizardActivity;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.ReminderStruct;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.callbacks.GetRemindersCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Reminder;
import com.valtazo.RESTLayer.marshalling.model.Reminders;
import com.valtazo.devices.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RemindersActivity extends Activity {
	
	/**
	 * Reminder the user last tapped; the item click listener sets it before the details dialog is
	 * shown, and it is exposed through the getter and setter.
	 */
	ReminderStruct selectedItem;
	
	public ReminderStruct getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(ReminderStruct selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Backing list of the adapter; it holds only the reminders that match the selected day and is
	 * cleared and refilled on every day change.
	 */
	ArrayList<ReminderStruct> reminderList;
	ArrayAdapter<ReminderStruct> adapter;

	/**
	 * Offset in days from today of the displayed day: 0 is today, 1 tomorrow, and swipes keep it
	 * between 0 and 7.
	 */
	private int nDays = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reminders_layout);
		// The list must exist before onResume, which clears and fills it.
		reminderList =  new ArrayList<ReminderStruct>();


	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, so returning from another screen reloads reminders from the
		// database.
		changeDate();
		updateRemStatistics();
	}
	
	/**
	 * Counts acknowledgement events by their value, case-insensitively, and shows ok, no and
	 * missed each as a truncated percentage of all such events. For example, 1 ok out of 3 events
	 * gives 33.33, cast down to 33%. Events with any other value add to the total but to none of
	 * the three counts, so the percentages can sum to less than 100.
	 */
	private void updateRemStatistics(){
		EventsDB db = new EventsDB(this.getApplicationContext());
		
		List<EventStruct> list = db.getEventsFromType("REMINDER_ACKNOWLEDGEMENT");
		
		
		int nMissed = 0;
		int nOK = 0;
		int nNO = 0;
		
		TextView tvStat = (TextView)findViewById(R.id.tvRemStats);
		
		// A null result shows all zeros; an empty list reaches the division below as 0/0, which in
		// float is NaN and casts to 0, so it also shows 0%.
		if (list == null)
			tvStat.setText("OK: 0%  NO: 0%  MISSED: 0%");
		else {
			 
			for (EventStruct es:list)
				
				if ("ok".equals(es.value.toLowerCase()))
					nOK++;
				else if ("no".equals(es.value.toLowerCase()))
					nNO++;
				else if ("missed".equals(es.value.toLowerCase()))
					nMissed++;
			
			int ntotal = list.size();
			int okPercent = (int)((float)nOK / (float)ntotal * 100);
			int noPercent = (int)((float)nNO / (float)ntotal * 100);
			
			int missedPercent = (int)((float)nMissed / (float)ntotal * 100);
			
			tvStat.setText("OK: "+okPercent+"%  NO: "+noPercent+"%  MISSED: "+missedPercent+"%");
			
		}
			
		
	}
	
	
	
	private void updateReminderList(){
		reminderList.clear();
		RemindersDB rdb = new RemindersDB(getApplicationContext());
		List<ReminderStruct> reminders = rdb.getAllReminders();
		// With nothing stored locally, the list is filled asynchronously by the server callback
		// instead, which also sets up the adapter.
		if (reminders == null || reminders.isEmpty()){
			getReminders();
		}else{
			for (ReminderStruct rs : reminders)
				if (reminderMatchesSelectedDay(rs))
					addReminderToListView(rs);
				
			// A new adapter is built over reminderList on each reload.
			initArrayListAdapter();
			
		}
	}
	
	/**
	 * Decides whether a reminder appears on the selected day by comparing its frequency string
	 * against localized string resources. An unparseable start date, a null frequency, daily and
	 * any unrecognized frequency all count as a match. Once needs the same year and day of year as
	 * the start date, weekly needs the same weekday, and an ON_ frequency lists the weekday names
	 * that match.
	 */
	private boolean reminderMatchesSelectedDay(ReminderStruct rs){
		
		Date reminderDate;
		
		try {
			reminderDate = new Date(DateUtils.toMillis((rs.rm.getStartDate())));
			
		} catch (ParseException e) {
			return true;
		}
		Log.d("REM_CHECK", " start:  "+rs.rm.getFrequency());
		
		// The selected day comes from Utils.nDaysAgo with a negated offset, so it lies nDays
		// ahead; the result is multiplied by 1000, from seconds to milliseconds.
		Date selectedDate = new Date((Utils.nDaysAgo(-nDays))*1000L);

		Calendar calSelected = Calendar.getInstance();
		Calendar calReminder = Calendar.getInstance();

		calSelected.setTime(selectedDate);
		calReminder.setTime(reminderDate);

		if (rs.rm.getFrequency() == null)
			return true;
		else if (this.getResources().getString(R.string.daily).equals(rs.rm.getFrequency()))
			return true;
		else if (rs.rm.getFrequency().equals(getResources().getString(R.string.once))){
			if (calSelected.get(Calendar.YEAR) == calReminder.get(Calendar.YEAR) &&
					calSelected.get(Calendar.DAY_OF_YEAR)  == calReminder.get(Calendar.DAY_OF_YEAR))
				return true;
			else
				return false;
		}else if (rs.rm.getFrequency().equals(getResources().getString(R.string.weekly))){
			if (calSelected.get(Calendar.DAY_OF_WEEK) == calReminder.get(Calendar.DAY_OF_WEEK))
				return true;
			else 
				return false;
		}else if(rs.rm.getFrequency().startsWith("ON_")){
			
			
			// For example, "ON_Monday_Friday" yields Monday and Friday; each name must exactly
			// equal the localized weekday resource, and empty pieces from doubled underscores are
			// skipped.
			String[] days = rs.rm.getFrequency().substring("ON_".length()).split("_");
			
			for(String day:days){
				
				if (day != null && day.length() > 0){
					Log.d("REM_CHECK", day);
					int nSelectedDayOfWeek = calSelected.get(Calendar.DAY_OF_WEEK);
					int nReminderDay = -1;

					if (this.getResources().getString(R.string.sunday).equals(day))
						nReminderDay = Calendar.SUNDAY; 	
					else if (this.getResources().getString(R.string.monday).equals(day))
						nReminderDay = Calendar.MONDAY; 	
					else if (getResources().getString(R.string.tuesday).equals(day))
						nReminderDay = Calendar.TUESDAY; 	
					else if (getResources().getString(R.string.wednesday).equals(day))
						nReminderDay = Calendar.WEDNESDAY; 	
					else if (getResources().getString(R.string.thursday).equals(day))
						nReminderDay = Calendar.THURSDAY; 	
					else if (getResources().getString(R.string.friday).equals(day))
						nReminderDay = Calendar.FRIDAY; 	
					else if (getResources().getString(R.string.saturday).equals(day))
						nReminderDay = Calendar.SATURDAY; 

					// A name that matches no weekday leaves -1, which never equals a Calendar
					// weekday, so it cannot match.
					if (nReminderDay == nSelectedDayOfWeek)
						return true;
					
					
					}
			}
			// None of the listed days fell on the selected weekday.
			return false;	
		}else{
			return true;
		}

		
		
	}
	
	private void initArrayListAdapter(){
		
		ListView lv = (ListView)findViewById(R.id.reminderList);
		// Each row shows the reminder text and the hour and minute of its start date in 24-hour
		// form.
		adapter = new ArrayAdapter<ReminderStruct>(this, 
				R.layout.reminder_list_item_layout, reminderList){
			@Override
			public View getView(int position, View convertView, 
					ViewGroup parent){
				
				LayoutInflater inflater = 
						(LayoutInflater)RemindersActivity.this.
						getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				View view = 
						inflater.inflate(
								R.layout.reminder_list_item_layout,
								null);
				
				ImageView imgView = (ImageView)view.findViewById(R.id.tvReminderImage);
				imgView.setImageResource(R.drawable.calendar);
				
				TextView tvReminderText = (TextView)view.findViewById(R.id.tvReminderText);
				
				tvReminderText.setText(
						getItem(position).rm.getText());
				
				Calendar cal = Calendar.getInstance();
				// If the start date can't be parsed, cal keeps the current time, so the current
				// hour and minute are shown.
				try {
					cal.setTimeInMillis(DateUtils.toMillis(getItem(position).rm.getStartDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm ");
				String startDate = dateFormat.format(cal.getTime());
				TextView textView = (TextView)view.findViewById(R.id.tvReminderEndDate);
					textView.setText(
							startDate);
				
				return view;
				
			}
		};
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				

				ReminderDetailsDialogFragment gdfrag = new ReminderDetailsDialogFragment();
				// Position indexes reminderList directly, since it is the adapter's backing list.
				selectedItem = reminderList.get(position);

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				// remove the previous details dialog, if any
				ReminderDetailsDialogFragment tPrev = (ReminderDetailsDialogFragment)fragmentManager.findFragmentByTag("reminder_details");

				// Removing a dialog still open under the same tag keeps repeated taps from
				// stacking details dialogs.
				if(tPrev != null) fragmentTransaction.remove(tPrev);

				gdfrag.show(fragmentTransaction, "reminder_details");
			}					
		});
		
		
		// Swipes move the displayed day: right goes one day back toward today, left one day
		// further ahead, within 0 to 7; at either end the swipe does nothing.
		lv.setOnTouchListener(new OnSwipeTouchListener(this){
			
			public void onSwipeRight() {
			       Log.d("SWIPE_TEST", "Right");

			       if (nDays > 0){
			    	   nDays--;
			    	   changeDate();
			    	}
			    }
			    public void onSwipeLeft() {
			       Log.d("SWIPE_TEST", "Left");

			       
			       if (nDays < 7) {
			    	   nDays++;
			    	   changeDate();			    	   
			       }
			    }

		});
	}
	
	/**
	 * Reloads the list for the current nDays, then sets the header to the date nDays from now.
	 * Offsets 0 and 1 get the today or tomorrow label as a prefix; other offsets get an empty
	 * prefix, so the header starts with a space.
	 */
	private void changeDate(){
		
		updateReminderList();

		String dayDescr = "";
		
		switch (nDays){
		case 0:
			dayDescr = this.getResources().getString(R.string.today)+",";
			break;
		case 1:
			dayDescr = this.getResources().getString(R.string.tomorrow)+",";
			break;
		}
	
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DATE, nDays);
		Date d = c.getTime();
		
		String sDate = DateUtils.toFormat(d, DateUtils.getDayOfWeekDayMonthFormat());
		
		((TextView)findViewById(R.id.tvDayDescr)).setText(dayDescr+" "+sDate);
		
	}
	
	/**
	 * Before the first adapter exists only the list grows; after that the adapter is notified so
	 * the rows refresh.
	 */
	private void addReminderToListView(ReminderStruct reminder){
			
		Log.d("SRMATCH", "Check succedeed.");
		this.reminderList.add(reminder);
		if (adapter != null){
			adapter.notifyDataSetChanged();			
		}	
		
	}

	
	
	/**
	 * Shows a blocking progress dialog and asks UserManager for the user's reminders; the callback
	 * dismisses the dialog on success, on HTTP error and on any other error, and reports the
	 * outcome in a toast.
	 */
	public void getReminders(){
		final ProgressDialog d = ProgressDialog.show(this,
				getResources().getString(R.string.getting_reminders),
				getResources().getString(R.string.please_wait), 
				true);
		
		StyleUtils.progressDialogRestyling(this.getApplicationContext(), d);

		UserManager um = UserManager.getInstance();
		
		final class ActualGetRemindersCallback 
		extends 
		GetRemindersCallback {

			ProgressDialog progress;

			public ActualGetRemindersCallback(ProgressDialog pd)
			{	this.progress = pd; }

			public void onGetRemindersSuccess(Reminders reminders)
			{
				// A null or empty result leaves the list as it is.
				if (reminders==null || reminders.getReminders().size()<=0){
					progress.dismiss();

					Toast.makeText(getApplicationContext(), "No reminders found!", Toast.LENGTH_LONG).show();
					Log.d("TEST", "Reminders list empty");
				}
				else{
					progress.dismiss();
					Toast.makeText(getApplicationContext(), "Reminders retrieved "+
							String.valueOf(reminders.getReminders().size()), Toast.LENGTH_LONG).show();
					Log.d("TEST", "Reminders list retrieved: ");
					RemindersDB rms = new RemindersDB(getApplicationContext());
					for (Reminder reminder: reminders.getReminders()){
						ReminderStruct rs = new ReminderStruct();
						rs.rm = reminder;
						// Each fetched reminder is saved to the local database and keeps the id
						// that call returns, so the next reload reads it from there instead of the
						// server.
						rs.localID = rms.newReminder(reminder);
						if (reminderMatchesSelectedDay(rs))
							addReminderToListView(rs);
						if ( reminder.getDescription() != null )
							Log.d("TEST", reminder.getDescription());
					}

					initArrayListAdapter();
				}
			}


			public void onGetRemindersHTTPError(HTTPException exception)
			{
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "Error: "+
						String.valueOf(exception.getStatusCode()), Toast.LENGTH_LONG).show();
				Log.d("TEST", "onGetRemindersHTTPError");

			}


			public void onGetRemindersError(Exception exception)
			{
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "An Error occured!", Toast.LENGTH_LONG).show();
				Log.d("TEST", "onGetRemindersError");

			}	
		}

		um.getReminders(
				this.getApplicationContext(), 
				new ActualGetRemindersCallback(d));
	}
	
	/**
	 * Closes this screen and opens the reminder wizard, flagged to create a new reminder.
	 */
	public void addReminder(View v){
		finish();
		Intent in = new Intent(this, ReminderWizardActivity.class);
		in.putExtra("newReminder", true);
		startActivity(in);
	}
	
	/**
	 * Returns to the main screen with the UPDATE_REMINDER flag set, then closes this one; a back
	 * press does the same.
	 */
	public void cancel(View v){
		Intent in = new Intent(this, MainActivity.class);
		in.putExtra("UPDATE_REMINDER", true);
		startActivity(in);
		finish();
	}

	@Override
	public void onBackPressed() {

		Intent in = new Intent(this, MainActivity.class);
		in.putExtra("UPDATE_REMINDER", true);
		startActivity(in);
		finish();
	}
	
}
