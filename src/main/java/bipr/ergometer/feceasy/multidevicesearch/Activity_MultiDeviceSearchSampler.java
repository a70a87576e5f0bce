package bipr.ergometer.feceasy.multidevicesearch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import bipr.ergometer.feceasy.R;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

/**
 * Searches for the ANT+ devices of the types TrainerConfigurationMenu asks for and lists each one
 * found with its device number, the number to type into an ID field.
 */
public class Activity_MultiDeviceSearchSampler extends AppCompatActivity {

	public static final String EXTRA_BUNDLE = "bipr.ergometer.feceasy.multidevicesearch.bundle";
	public static final String FILTER = "bipr.ergometer.feceasy.multidevicesearch.filter";

	private MultiDeviceSearch recherche;
	private ArrayAdapter<String> appareils;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_device_search);

		appareils = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.deviceList)).setAdapter(appareils);

		Bundle b = getIntent().getBundleExtra(EXTRA_BUNDLE);
		EnumSet<DeviceType> filtre = (EnumSet<DeviceType>) b.getSerializable(FILTER);

		recherche = new MultiDeviceSearch(this, filtre, new MultiDeviceSearch.SearchCallbacks() {
			@Override
			public void onDeviceFound(final MultiDeviceSearch.MultiDeviceSearchResult appareil) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						appareils.add(appareil.getDeviceDisplayName() + " (" + appareil.getAntDeviceType() + ") : " + appareil.getAntDeviceNumber());
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recherche.close();
	}
}
