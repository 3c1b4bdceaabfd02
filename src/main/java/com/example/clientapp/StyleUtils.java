package com.example.clientapp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Gives the app's dialogs the app's theme colour.
 */
public class StyleUtils {

	/**
	 * Colours the dialog's title with apptheme_color. A dialog without a title is left as it is.
	 */
	public static void progressDialogRestyling(Context ctx, AlertDialog dialog) {
		int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android");
		View title = dialog.findViewById(titleId);
		if (title instanceof TextView)
			((TextView) title).setTextColor(ctx.getResources().getColor(R.color.apptheme_color));
	}
}
