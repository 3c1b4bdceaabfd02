/*
 * Shows a slider for entering one self-reported measurement and writes the chosen value back into
 * the event owned by the hosting SelfReportingActivity. onCreateView reads the event's label and
 * sets the slider's range, start position, offset and unit for steps, weight, heart pulse or
 * height, using a stored unit setting for weight and height when one exists. A SeekBar has no
 * minimum, so each value is the progress plus nMinValue; height is also scaled by 100 for metres
 * or by 10 for feet. When the slider moves or is released, the value is converted to the unit of
 * the event's first attribute and stored there, so the activity sees the latest value without any
 * other call.
 */
package com.example.clientapp.selfreport;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.devices.Utils;

public class MeasurementFragmentPage2 extends Fragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The slider, the value label and these fields are set in onCreateView and read by the
	 * listener methods, so the listeners work only after the view is created.
	 */
	SeekBar mValueSelector;
	TextView tvSelectedValue;
	String mSelectedUoM;
	String mSelectedMeasurementLabel;
	
	/**
	 * Offset added to the slider's zero-based progress to get the real value, in slider units.
	 * With nMinValue 30 and progress 30 the value is 60.
	 */
	int nMinValue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.measurement_fragment_page_2,
				container, false);

		mValueSelector = (SeekBar)rootView.findViewById(R.id.sbValueSelector);
		tvSelectedValue = (TextView)rootView.findViewById(R.id.tvSRValue);
		
		// The fragment is its own listener, so the label is updated and the event rewritten on
		// every slider change.
		mValueSelector.setOnSeekBarChangeListener(this);
		// The hosting activity must be a SelfReportingActivity, or the cast fails; this fragment
		// changes that activity's event in place.
		Event ev = ((SelfReportingActivity)getActivity())._event; 
		
		mSelectedMeasurementLabel = ev.getLabel();
		
		Settings st = new Settings(getActivity());
		
		// Labels are matched exactly and case-sensitively. A label outside these four leaves the
		// slider's range and the unit unset.
		if(ev.getLabel().equals("steps"))
		{
			//set control range (0-30000) steps per day
			nMinValue = 0;
			mValueSelector.setEnabled(true);
			mValueSelector.setMax(30000);
			// Start at 5000 steps; with no offset the label shows "5000 " because the unit is
			// empty.
			mValueSelector.setProgress(5000);
			mSelectedUoM = "";
			
			tvSelectedValue.setText(String.valueOf(mValueSelector.getProgress() + nMinValue) + " " + mSelectedUoM);
		}else if(ev.getLabel().equals("Weight"))
		{
			// As for height, the maximum is the span nMaxValue - nMinValue. The start shows 40 +
			// 40 = 80 kg.
			nMinValue = 40;
			int nMaxValue = 130;
			int nProgress = 40;
			
			// set control range starting at 40kg
			mValueSelector.setEnabled(true);
			
			// set control values to match with the user setting
			SettingsDBEntry sdbe = st.getSettingFromKey("WEIGHT_UOM");
			// With no stored weight unit, the unit comes from the descriptor of the event's first
			// attribute value, and the kg numbers are used unchanged.
			if(sdbe != null)
			{
				mSelectedUoM = sdbe.value1;
				
				// For any unit other than "kg", the kg minimum, maximum and start are converted
				// through Utils.convertValue and rounded to whole units, so the slider moves in
				// steps of one converted unit.
				if(!mSelectedUoM.equals("kg"))
				{
					//need to convert value
					//1) convert nMinValue
					EntryValue minValue = new EntryValue();
					minValue.setValue("40");
					minValue.setDescriptor("kg");
					Utils.convertValue(minValue, sdbe.value1);
					
					double dMinValue = Double.parseDouble(minValue.getValue());
					nMinValue = (int) Math.round(dMinValue);
					
					//2) convert nMaxValue
					EntryValue maxValue = new EntryValue();
					maxValue.setValue("130");
					maxValue.setDescriptor("kg");
					Utils.convertValue(maxValue, sdbe.value1);
					
					double dMaxValue = Double.parseDouble(maxValue.getValue());
					nMaxValue = (int) Math.round(dMaxValue);

					//3) convert nProgress
					EntryValue progressValue = new EntryValue();
					progressValue.setValue("40");
					progressValue.setDescriptor("kg");
					Utils.convertValue(progressValue, sdbe.value1);
					
					double dProgressValue = Double.parseDouble(progressValue.getValue());
					nProgress = (int) Math.round(dProgressValue);
				}
			}else
			{
				mSelectedUoM = ev.getAttributes().getEntry().get(0).getValue().getDescriptor();
			}
			
			// The range is from 0 to the span, so the top position shows nMinValue plus the span,
			// which is nMaxValue.
			mValueSelector.setMax(nMaxValue - nMinValue);
			mValueSelector.setProgress(nProgress);
			
			tvSelectedValue.setText(String.valueOf(mValueSelector.getProgress() + nMinValue) + " " + mSelectedUoM);
		}else if(ev.getLabel().equals("Heart Pulse"))
		{
			nMinValue = 30;
			
			// set control range starting at 30
			mValueSelector.setEnabled(true);
			mValueSelector.setMax(180);
			// The range is 0 to 180 with offset 30, so values run from 30 to 210. The start shows
			// 30 + 30 = 60.
			mValueSelector.setProgress(30);
			
			// Heart pulse has no unit setting; its unit always comes from the event's first
			// attribute.
			mSelectedUoM = ev.getAttributes().getEntry().get(0).getValue().getDescriptor();
			
			tvSelectedValue.setText(String.valueOf(mValueSelector.getProgress() + nMinValue) + " " + mSelectedUoM);
		}else if(ev.getLabel().equals("Height"))
		{
			nMinValue = 150;
			
			// set control range (1.5m-2.2m) or the equivalent range in feet
			mValueSelector.setEnabled(true);
			
			int nMaxValue = 220;
			// In metres the slider moves in centimetres, so a start of 20 shows (150 + 20) / 100 =
			// 1.7 m.
			int nProgress = 20;
			
			// set control value to match the user setting
			SettingsDBEntry sdbe = st.getSettingFromKey("HEIGHT_UOM");
			if(sdbe != null)
			{
				mSelectedUoM = sdbe.value1;
				
				// Only "ft" converts; any other stored unit keeps the centimetre numbers. The
				// three values are converted like the weight ones.
				if(mSelectedUoM.equals("ft"))
				{
					//1.5,2.2 in metres
					//need to convert value
					//1) convert nMinValue
					EntryValue minValue = new EntryValue();
					minValue.setValue("1.5");
					minValue.setDescriptor("m");
					Utils.convertValue(minValue, sdbe.value1);
					
					double dMinValue = Double.parseDouble(minValue.getValue());
					// The feet value is multiplied by 10 so the slider moves in tenths of a foot;
					// the label and the stored value divide by 10.0 again.
					nMinValue = (int) Math.round(dMinValue * 10); 
					
					//2) convert nMaxValue
					EntryValue maxValue = new EntryValue();
					maxValue.setValue("2.2");
					maxValue.setDescriptor("m");
					Utils.convertValue(maxValue, sdbe.value1);
					
					double dMaxValue = Double.parseDouble(maxValue.getValue());
					nMaxValue = (int) Math.round(dMaxValue * 10);

					//3) convert nProgress
					EntryValue progressValue = new EntryValue();
					progressValue.setValue("0.2");
					progressValue.setDescriptor("m");
					Utils.convertValue(progressValue, sdbe.value1);
					
					double dProgressValue = Double.parseDouble(progressValue.getValue());
					nProgress = (int) Math.round(dProgressValue * 10);
				}
			}else
			{
				mSelectedUoM = ev.getAttributes().getEntry().get(0).getValue().getDescriptor();
			}
			
			mValueSelector.setMax(nMaxValue - nMinValue);
			mValueSelector.setProgress(nProgress);
			
			// The label is set only for "m" and "ft"; with any other height unit it keeps its
			// layout text until the slider moves.
			if(mSelectedUoM.equals("m"))
				tvSelectedValue.setText(String.valueOf((mValueSelector.getProgress() + nMinValue)/100.0) + " " + mSelectedUoM);
			else if(mSelectedUoM.equals("ft"))
				tvSelectedValue.setText(String.valueOf((mValueSelector.getProgress() + nMinValue)/10.0) + " " + mSelectedUoM);
		}
		
		return rootView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The label is recomputed from getProgress on every change, whether the user or
		// setProgress moved the slider.
		if(mSelectedMeasurementLabel.equals("Height"))
		{
			if(mSelectedUoM.equals("m"))
				tvSelectedValue.setText(String.valueOf((mValueSelector.getProgress() + nMinValue)/100.0) + " " + mSelectedUoM);
			else if(mSelectedUoM.equals("ft"))
			tvSelectedValue.setText(String.valueOf((mValueSelector.getProgress() + nMinValue)/10.0) + " " + mSelectedUoM);
		}
		else
			tvSelectedValue.setText(String.valueOf(mValueSelector.getProgress() + nMinValue) + " " + mSelectedUoM);
		
		EntryValue ev = new EntryValue();
		// This whole-number string is the value for steps, weight and pulse. For height it is
		// replaced below by the value in metres or feet, such as 1.7 rather than 170.
		ev.setValue(String.valueOf(mValueSelector.getProgress() + nMinValue));
		ev.setDescriptor(mSelectedUoM);
		
		if(mSelectedMeasurementLabel.equals("Height"))
		{
			if(mSelectedUoM.equals("m"))
				ev.setValue(String.valueOf((mValueSelector.getProgress() + nMinValue)/100.0));
			else if(mSelectedUoM.equals("ft"))
				ev.setValue(String.valueOf((mValueSelector.getProgress() + nMinValue)/10.0));
		}
			
		// store the value, converted to the event's unit, in the event's first attribute
		EntryValue converted = Utils.convertValue(ev, ((SelfReportingActivity)getActivity())._event.getAttributes().getEntry().get(0).getValue().getDescriptor());
		
		((SelfReportingActivity)getActivity())._event.getAttributes().getEntry().get(0).getValue().setValue(converted.getValue());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Repeats the conversion and store from onProgressChanged when the user lifts a finger, so
		// the event holds the final position.
		EntryValue ev = new EntryValue();
		ev.setValue(String.valueOf(mValueSelector.getProgress() + nMinValue));
		ev.setDescriptor(mSelectedUoM);
		
		if(mSelectedMeasurementLabel.equals("Height"))
		{
			if(mSelectedUoM.equals("m"))
				ev.setValue(String.valueOf((mValueSelector.getProgress() + nMinValue)/100.0));
			else if(mSelectedUoM.equals("ft"))
				ev.setValue(String.valueOf((mValueSelector.getProgress() + nMinValue)/10.0));
		}
			
		// store the value, converted to the event's unit, in the event's first attribute
		EntryValue converted = Utils.convertValue(ev, ((SelfReportingActivity)getActivity())._event.getAttributes().getEntry().get(0).getValue().getDescriptor());
		
		((SelfReportingActivity)getActivity())._event.getAttributes().getEntry().get(0).getValue().setValue(converted.getValue());
	}

}
