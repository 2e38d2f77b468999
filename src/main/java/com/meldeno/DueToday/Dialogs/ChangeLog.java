/*
 * Shows a "What's New" dialog whose body is the bundled changelog.html asset, rendered in a
 * WebView. From OS code 11 the HTML's body tag gets text and background colours that depend on the
 * AppTheme preference and forceDark; below that the view is painted white instead. The dialog has
 * a Done button and a Twitter button that opens a profile page, and a text view that opens an
 * article on the method named in it.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangeLog {
	/**
	 * Set by show() and used by both link listeners, so they only work after show() has run.
	 */
	Activity _act;
	
	private View.OnClickListener onTwitter = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent();
	        i.setAction(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("http://twitter.com/example_dev"));
	        _act.startActivity(i);
		}
	};
	
	private View.OnClickListener onGTD = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
	        i.setAction(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("http://en.wikipedia.org/wiki/Getting_Things_Done"));
	        _act.startActivity(i);
		}		
	};
	
	/**
	 * forceDark selects white text on a dark grey background even when the theme preference is
	 * light.
	 */
	public void show(Activity act, boolean forceDark) {
		AssetManager mgr = act.getAssets();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.changelog, null);
		
		_act = act;
		builder.setView(layout);
		
		WebView vw = (WebView)layout.findViewById(R.id.web);
		
		//	Load our text file. 
		try {
			// If the asset cannot be read, the IOException is ignored and the dialog still opens
			// with an empty WebView.
			InputStream logoStream = mgr.open("changelog.html");
			if(logoStream != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(logoStream));
				
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
					    // Lines are rejoined with newlines, because readLine strips the line
					    // endings.
					    total.append(line).append("\n");
					}
				} finally {
					r.close();
				}
				
				String html = total.toString();
				if(DueTodayApp.getOSCode() >= 11) {
					// AppTheme defaults to true, which picks black text; only a literal "<body>"
					// tag is rewritten, so a body tag with attributes keeps its own styling.
					if(!forceDark && Preferences.getPreferences(act).get("AppTheme", true)) {
						html = html.replace("<body>", "<body style=\"color:#000000;\">");
					} else {
						html = html.replace("<body>", "<body style=\"color:#ffffff; background-color:#282828;\">");
					}
				}
												
				vw.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				if(DueTodayApp.getOSCode() >= 11) {
					// Transparent lets the dialog's own background show behind the coloured text
					// set above.
					vw.setBackgroundColor(Color.TRANSPARENT);
				} else {
					vw.setBackgroundColor(Color.WHITE);
					layout.setBackgroundColor(Color.WHITE);
				}
			}
		} catch (IOException e) {
		}
		vw.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
				
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
		.setNegativeButton("Twitter", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// onTwitter ignores its view argument, so null is passed.
    			onTwitter.onClick(null);
            }
        });
		
		((TextView)layout.findViewById(R.id.gtd)).setOnClickListener(onGTD);
		
		builder.setTitle(R.string.WhatsNew);
		
		AlertDialog log = builder.create();
		log.show();
	}	
}
