/*
 * Shows a title-less about screen: it fills in the version label, turns email addresses into
 * mailto links, and links each occurrence of the company name to the website.
 */
package ixdavel.andriod.mileagebuddy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class About extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView tv_version = (TextView)findViewById(R.id.textViewVersion);
		TextView tv_email = (TextView)findViewById(R.id.textViewEmail);
		tv_version.setText("v" + getString(R.string.version));
		Linkify.addLinks(tv_email, Linkify.EMAIL_ADDRESSES);
		// The company name string is compiled as a regular expression, so its characters are read
		// as regex syntax.
		Pattern pattern = Pattern.compile(getString(R.string.parent_co_name));
        String scheme = getString(R.string.parent_website);
        // Link the company name to the website itself, without appending the matched text
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            public String transformUrl(final Matcher match, String url) {
                return "";
            }
        };
        // A null match filter keeps every match found by the pattern.
        Linkify.addLinks((TextView) findViewById(R.id.textViewDevBy), pattern, scheme, null, filter);
	}
}
