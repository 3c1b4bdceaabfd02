/*
 * Collects a condition name and description from two text fields and sends them through
 * ConditionManager.addCondition. An empty name stops the request and shows a toast. Otherwise a
 * progress dialog stays up until the callback reports success, which clears both fields, or
 * failure, which shows the reason. cancel returns to DGHSettingsActivity and finishes this screen.
 */
package com.example.clientapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.clientapp.dgh.DGHSettingsActivity;
import com.valtazo.RESTLayer.ConditionManager;
import com.valtazo.RESTLayer.callbacks.AddConditionCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;

public class ConditionManagementActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condition_management);
	}

	/**
	 * Only the name is required; an empty description is still sent.
	 */
	public void addCondition(View view) {
		EditText tvName = (EditText) findViewById(R.id.etConditionName);
		EditText tvDescription = (EditText)findViewById(R.id.etConditionDescription);
		String strName = tvName.getText().toString();
		String strDescription = tvDescription.getText().toString();
		if (strName.equals("")) {
			Toast.makeText(
					getApplicationContext(),
					"Set the Condition name!",
					Toast.LENGTH_SHORT).show();
		} else {
			// Indeterminate dialog, dismissed by whichever callback method runs.
			ProgressDialog progress = ProgressDialog.show(this, 
					getResources().getString(R.string.adding_condition), 
					getResources().getString(R.string.please_wait), true);
			StyleUtils.progressDialogRestyling(getApplicationContext(), progress);
			
			ConditionManager cm = ConditionManager.getInstance();
			
			// Local callback class holding the dialog, so each outcome can close it.
			final class ActualAddConditionCallback extends AddConditionCallback{

				ProgressDialog progress;
				
				public ActualAddConditionCallback(ProgressDialog pd){
					progress = pd;
				}
				
				public void onAddConditionSuccess(){
					Log.d("TEST", "ActualAddConditionCallback onAddConditionSuccess");
					
					// The fields are looked up again by id and emptied so the next condition can
					// be typed.
					EditText tvName = (EditText) findViewById(R.id.etConditionName);
					EditText tvDescription = (EditText)findViewById(R.id.etConditionDescription);
					tvName.setText("");
					tvDescription.setText("");
					
					progress.dismiss();
			    
					Toast.makeText(
							getApplicationContext(),
							"Condition Succesfully Added",
							Toast.LENGTH_SHORT).show();
					
				}
				
				/**
				 * The toast appends the server's error message to a fixed prefix.
				 */
				public void onAddConditionHTTPError(HTTPException exception){
					Log.d("ACT_SECRET", "onAddConditionHTTPError");
					progress.dismiss();
					
					Toast.makeText(
							getApplicationContext(),
							"Adding Condition Failed. " + exception.getErrorMessage(),
							Toast.LENGTH_SHORT).show();
				}
					
				/**
				 * Non-HTTP failures show only the fixed text, without details.
				 */
				public void onAddConditionError(Exception exception){
					Log.d("ACT_SECRET", "onAddConditionError");
					progress.dismiss();
					
					Toast.makeText(
							getApplicationContext(),
							"Adding Condition Failed.",
							Toast.LENGTH_SHORT).show();
				}
			}

			cm.addCondition(
					getApplicationContext(), 
					strName, 
					strDescription, 
					new ActualAddConditionCallback(progress));
		
		}
	}

	/**
	 * Opens the settings screen and finishes this one, so it is not left on the back stack.
	 */
	public void cancel(View view) {
		Intent in = new Intent(this, DGHSettingsActivity.class);
		startActivity(in);
		finish();
	}

}
