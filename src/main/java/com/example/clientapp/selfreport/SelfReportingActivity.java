package com.example.clientapp.selfreport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.clientapp.R;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * The user picks a measurement, sets its value on MeasurementFragmentPage2 and saves it. Online the
 * event is sent; offline it is kept in EventsDB with a pending "event" ADD, which
 * DGHConnectivityChangeListener sends when the network is back.
 */
public class SelfReportingActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/** The unit of each measurement of R.array.self_report_measurements, in the same order. */
	private static final String[] UNITS = {"", "kg", "bpm", "m"};

	/** The event being reported: one attribute, keyed by the label, in the event's unit. */
	public Event _event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page the fragment manager restores reads the event before the spinner selects again.
		_event = newEvent(0);
		setContentView(R.layout.self_reporting_layout);
		Spinner spMeasurement = (Spinner) findViewById(R.id.spMeasurement);
		spMeasurement.setAdapter(ArrayAdapter.createFromResource(this, R.array.self_report_measurements, R.layout.spinner_item));
		spMeasurement.setOnItemSelectedListener(this);
	}

	/** A new event, now, of the measurement at this position of R.array.self_report_measurements. */
	private Event newEvent(int position) {
		String label = getResources().getStringArray(R.array.self_report_measurements)[position];
		String now = DateUtils.toISO8601(System.currentTimeMillis());
		Event event = new Event();
		event.setLabel(label);
		event.setType("SELF_REPORTED");
		event.setStartTime(now);
		event.setEndTime(now);

		EntryValue value = new EntryValue();
		value.setValue("0");
		value.setDescriptor(UNITS[position]);
		AttributeMap.Entry entry = new AttributeMap.Entry();
		entry.setKey(label);
		entry.setValue(value);
		AttributeMap am = new AttributeMap();
		am.getEntry().add(entry);
		event.setAttributes(am);
		return event;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		_event = newEvent(position);
		getFragmentManager().beginTransaction().replace(R.id.measurementPage, new MeasurementFragmentPage2()).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void save(View v) {
		if (DGHConnectivityChangeListener.isOnline(getApplicationContext())) {
			Events evs = new Events();
			evs.getEvents().add(_event);
			UserManager.getInstance().addEvents(getApplicationContext(), evs, new AddEventsCallback() {
				@Override
				public void onAddEventsSuccess() {
					Toast.makeText(getApplicationContext(), R.string.self_report_sent, Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onAddEventsHTTPError(HTTPException exception) {
					Toast.makeText(getApplicationContext(), getString(R.string.self_report_failed) + " " + exception.getErrorMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onAddEventsError(Exception exception) {
					Toast.makeText(getApplicationContext(), R.string.self_report_failed, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			EntryValue value = _event.getAttributes().getEntry().get(0).getValue();
			String key = System.currentTimeMillis() + "." + _event.getLabel();
			new EventsDB(getApplicationContext()).newEvent(key, _event.getType(), _event.getStartTime(), _event.getEndTime(),
					_event.getLabel(), value.getValue(), value.getDescriptor(), null);

			PendingOperation po = new PendingOperation();
			po.entity_name = "event";
			po.entity_ID = key;
			po.operation = PendingOperationsDB.OperationType.ADD;
			List<PendingOperation> ops = new ArrayList<PendingOperation>();
			ops.add(po);
			new PendingOperationsDB(getApplicationContext()).addPendingOperations(ops);

			Toast.makeText(this, R.string.self_report_cached, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
