/*
 * Edits the account settings kept in the bluMobilePrefsFile preferences. onCreate copies the four
 * stored strings and the showNotActive flag into the form, and the save button writes them back
 * and closes the screen. The keys and fields arrays are paired by index, so they must keep the
 * same length and order.
 */
package eu.dorvafen.blumobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingsActivity extends Activity {
	static final String[] keys = {"login", "password", "organization", "carPlate"};
	static final int[] fields = {R.id.login, R.id.password, R.id.organization, R.id.carPlate};

	SharedPreferences settings;
	CheckBox showNotActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		settings = getSharedPreferences("bluMobilePrefsFile", 0);

		// show stored values
		for (int i = 0; i < keys.length; i++) {
			((EditText) findViewById(fields[i])).setText(settings.getString(keys[i], null));
		}
		showNotActive = (CheckBox) findViewById(R.id.showNotActive);
		showNotActive.setChecked(settings.getBoolean("showNotActive", false));

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}

	// store the fields, an empty one removes its key
	private void save() {
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < keys.length; i++) {
			String value = ((EditText) findViewById(fields[i])).getText().toString();
			if (value.isEmpty()) {
				editor.remove(keys[i]);
			} else {
				editor.putString(keys[i], value);
			}
		}
		editor.putBoolean("showNotActive", showNotActive.isChecked());
		// commit writes before it returns, so the new values are in place by the time finish()
		// runs and the activity underneath reads them again.
		editor.commit();
	}
}
