package com.garvario.hakim2016;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory class for About dialog.
 */
final class AboutDialogFactory { 

	/** Create the about dialog. */
	static AlertDialog createAboutDialog(Context c) {
		// The app name is inserted into the title format string, so the title follows the
		// localized app name.
		String aboutTitle = c.getString(R.string.about_dialog_title, c.getString(R.string.app_name));

		// Create dialog theme context for building UI
		Context themeContext = new ContextThemeWrapper(c, R.style.AboutDialog);

		// Inflate dialog layout
		View aboutLayout = View.inflate(themeContext, R.layout.about_dialog, null);

		// Customise layout
		TextView appVersion = (TextView) aboutLayout.findViewById(R.id.app_version);

		// The formatted version string goes through Html.fromHtml, so markup in the string
		// resource is rendered as styling rather than shown as tags.
		if (appVersion != null)
			appVersion.setText(Html.fromHtml(c.getString(R.string.about_dialog_app_version, getAppVersion(c))));

		TextView appDeveloper = (TextView) aboutLayout.findViewById(R.id.app_developer);

		if (appDeveloper != null) {
			// The developer name is wrapped in bold tags before fromHtml parses the whole string,
			// and the view is made visible whatever visibility the layout gave it.
			appDeveloper.setText(Html.fromHtml(c.getString(R.string.about_dialog_developed_by, "<b>" + "exampledev" + "</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView) aboutLayout.findViewById(R.id.build_version);

		// A fixed build string is formatted in as plain text, with no HTML parsing.
		if (buildVersion != null)
			buildVersion.setText(c.getString(R.string.about_dialog_build_version, "4.6.1/334"));

		TextView copyright = (TextView) aboutLayout.findViewById(R.id.copyright);

		if (copyright != null)
			copyright.setText(c.getString(R.string.about_dialog_copyright, "2016"));

		// One brandingView variable is reused for each lookup: the separator is shown, while the
		// three views after it are hidden.
		View brandingView = aboutLayout.findViewById(R.id.about_separator);

		if (brandingView != null)
			brandingView.setVisibility(View.VISIBLE);

		brandingView = aboutLayout.findViewById(R.id.about_andromo);

		if (brandingView != null)
			brandingView.setVisibility(View.GONE);

		brandingView = aboutLayout.findViewById(R.id.andromo_logo);

		if (brandingView != null)
			brandingView.setVisibility(View.GONE);

		brandingView = aboutLayout.findViewById(R.id.andromo_banner);

		if (brandingView != null)
			brandingView.setVisibility(View.GONE); 

		// The custom text and the analytics notice are both hidden, so neither takes layout space.
		TextView customText = (TextView) aboutLayout.findViewById(R.id.custom_text);

		if (customText != null)
			customText.setVisibility(View.GONE);

		View analyticsNotice = aboutLayout.findViewById(R.id.analytics_notice);

		if (analyticsNotice != null)
			analyticsNotice.setVisibility(View.GONE); 

		// Create and return the dialog
		return new AlertDialog.Builder(themeContext)
		.setTitle(aboutTitle)
		.setView(aboutLayout)
		.setPositiveButton(android.R.string.ok, null)
		.setIcon(R.drawable.ic_launcher_icon)
		.create();
	}

	/** Obtain the version name of the application from the manifest. */
	private static String getAppVersion(Context c) {
		// This initial empty string is what callers get when the package lookup throws.
		String version = "";

		try { 
			// Only versionName is read from the result, even though meta-data is requested.
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// Version stays empty
		} 

		return version;
	}
}
