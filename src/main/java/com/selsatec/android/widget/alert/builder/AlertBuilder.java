/*
 * The platform alert dialog builder under the app's own type, adding nothing.
 */
package com.selsatec.android.widget.alert.builder;

import android.app.AlertDialog;
import android.content.Context;

public class AlertBuilder extends AlertDialog.Builder
{
	public AlertBuilder(Context ctx)
	{
		super(ctx);
	}
}
