package com.valtazo.withings;

public class DataUtils {
	//--------------------------------------------------------------------------------------------
	// This function is useful to show a text name with the measured value 
	// Parameters: type of measured value.
	// Return: a string contains: measure name + unit
	//--------------------------------------------------------------------------------------------
	public static String getMeasureNameUnit(int measureType)
	{
		// Codes not listed below skip every case and return "Unknown measure", never null.
		String MeasureNameUnit = "Unknown measure";
		
		// The codes 1, 4, 5, 6, 8, 9, 10 and 11 and 54 also appear in getMeasureName and
		// getMeasureUnit. A code added here should be added there too, so the label, name and unit
		// stay in step.
		switch(measureType)
		{
		case 1:
			MeasureNameUnit="Weight (kg)";
			break;
		case 4:
			MeasureNameUnit="Height (meter)";
			break;
		case 5:
			MeasureNameUnit="Fat Free Mass (kg)";
			break;
		case 6:
			MeasureNameUnit="Fat Ratio (%)";
			break;
		case 8:
			MeasureNameUnit="Fat Mass Weight (kg)";
			break;
		case 9:
			MeasureNameUnit="Diastolic Blood Pressure (mmHg)";
			break;
		case 10:
			MeasureNameUnit="Systolic Blood Pressure (mmHg)";
			break;
		case 11:
			MeasureNameUnit="Heart Pulse (bpm)";
			break;
		case 54:
			MeasureNameUnit="SP02 (%)";
			break;
		}
		return MeasureNameUnit;
	}
	//--------------------------------------------------------------------------------------------
	// This function is useful to get text name of the measured value 
	// Parameters: type of measured value.
	// Return: name of the measure
	//--------------------------------------------------------------------------------------------
	public static String getMeasureName(int measureType)
	{
		String measureName = "Unknown measure";
		switch(measureType)
		{
		case 1:
			measureName="Weight";
			break;
		case 4:
			measureName="Height";
			break;
		case 5:
			measureName="Fat Free Mass";
			break;
		case 6:
			measureName="Fat Ratio";
			break;
		case 8:
			measureName="Fat Mass Weight";
			break;
		case 9:
			measureName="Diastolic Blood Pressure";
			break;
		case 10:
			measureName="Systolic Blood Pressure";
			break;
		case 11:
			measureName="Heart Pulse";
			break;
		case 54:
			measureName="SP02";
			break;
		}
		return measureName;
	}
	//--------------------------------------------------------------------------------------------
	// This function is useful to get text name of the measured unit 
	// Parameters: type of measured value.
	// Return: unit of the measure
	//--------------------------------------------------------------------------------------------
	public static String getMeasureUnit(int measureType)
	{
		// Unlisted codes return "N.A.", which callers can tell apart from a known but unitless
		// measure.
		String measureUnit = "N.A.";
		switch(measureType)
		{
		case 1:
			measureUnit="kg";
			break;
		case 4:
			measureUnit="meter";
			break;
		case 5:
			measureUnit="kg";
			break;
		case 6:
			measureUnit="%";
			break;
		case 8:
			measureUnit="kg";
			break;
		case 9:
			measureUnit="mmHg";
			break;
		case 10:
			measureUnit="mmHg";
			break;
		case 11:
			measureUnit="bpm";
			break;
		case 54:
			measureUnit="%";
			break;
		}
		return measureUnit;
	}
	//--------------------------------------------------------------------------------------------
	// This function is useful to get text name of the activity measureUnit 
	//--------------------------------------------------------------------------------------------
	public static String getActivityMeasureUnit(String activityMeasureType){
		String measureUnit = "N.A.";
		// Matching is exact and case-sensitive. A null type throws NullPointerException because
		// equals is called on it.
		if(activityMeasureType.equals("steps")){
			// Steps are a plain count, so the unit is empty rather than "N.A.".
			measureUnit="";
		}
		else if (activityMeasureType.equals("distance")){
			measureUnit="m";
		}
		else if (activityMeasureType.equals("calories")){
			measureUnit="kcal";
		}
		else if (activityMeasureType.equals("elevation")){
			measureUnit="m";
		}
		else if (activityMeasureType.equals("soft")){
			// The soft, moderate and intense activity levels are durations in seconds.
			measureUnit="s";
		}
		else if (activityMeasureType.equals("moderate")){
			measureUnit="s";
		}
		else if (activityMeasureType.equals("intense")){
			measureUnit="s";
		}
		
		return measureUnit;
	}
	//--------------------------------------------------------------------------------------------
	// This function is useful to get the unit of the sleep summary measures 
	public static String getSleepSummaryMeasureUnit(String sleepSummaryMeasureType){
		String measureUnit = "N.A.";
		// Same rules as the activity units: exact match, and null throws. The wake-up count has an
		// empty unit, while the durations below are in seconds.
		if(sleepSummaryMeasureType.equals("wakeupcount")){
			measureUnit="";
		}
		else if (sleepSummaryMeasureType.equals("wakeupduration")){
			measureUnit="s";
		}
		else if (sleepSummaryMeasureType.equals("lightsleepduration")){
			measureUnit="s";
		}
		else if (sleepSummaryMeasureType.equals("deepsleepduration")){
			measureUnit="s";
		}
		else if (sleepSummaryMeasureType.equals("durationtosleep")){
			measureUnit="s";
		}
		
		return measureUnit;
	}
}
