package com.example.clientapp.factoid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourceStruct;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;

import java.util.Calendar;
import java.util.List;

/**
 * Shows one "factoid" resource, picked by the day of the year.
 */
public class FactoidActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.factoid_layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Calendar c = Calendar.getInstance();
		// Day of year runs from 1 to 366, so the same entry is shown all day and the rotation
		// restarts each new year.
		int nIndex = c.get(Calendar.DAY_OF_YEAR);

		EducationalResourcesDB erdb = new EducationalResourcesDB(getApplicationContext());

		List<EducationalResourceStruct> esList = erdb.getAllEducationalsofType("factoid");

		/* No educationals? */
		if ((esList == null) || (esList.size() == 0))
		{
			// The layout keeps its default texts.
			return;
		}

		/* Determine the one which needs to be displayed based on the day of the year */
		nIndex = nIndex % esList.size();

		/* If we have content for this particular day, display it */
		if (nIndex < esList.size())
		{
			// Example: on day 45 with 7 factoids, 45 % 7 = 3 selects the fourth entry.
			EducationalResourceStruct esr = esList.get(nIndex);

			TextView tvFact = (TextView) findViewById(R.id.tvFact);
			tvFact.setText(esr.educational.getText());

			TextView tvSuggestion = (TextView) findViewById(R.id.tvSuggestion);
			tvSuggestion.setText(esr.educational.getDescription());
		}
	}

	/** Called when the user clicks the OK button */
	public void press_ok(View view)
	{
		this.finish();
	}
}
