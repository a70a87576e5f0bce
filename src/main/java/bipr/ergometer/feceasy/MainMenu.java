package bipr.ergometer.feceasy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Launcher screen: opens the workout screen and the two settings screens.
 */
public class MainMenu extends AppCompatActivity {

	/**
	 * Last launcher instance; the Strava tasks and SqliteExport take their context from it.
	 */
	public static Activity activite;

	/**
	 * Read by WorkoutService's 15-minute trial check. The app holds no purchase code, so nothing
	 * in it sets this.
	 */
	public static Boolean applicationAchetee = false;

	/**
	 * Set false by WorkoutService when the ANT+ services are not installed.
	 */
	public static Boolean dependancesTrouvees = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		activite = this;

		// The screens call displayImage, which throws before init.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		findViewById(R.id.workoutButton).setOnClickListener(new OuvrirOnClickListener(FECEasyMenu.class));
		findViewById(R.id.trainerConfigButton).setOnClickListener(new OuvrirOnClickListener(TrainerConfigurationMenu.class));
		findViewById(R.id.targetsConfigButton).setOnClickListener(new OuvrirOnClickListener(TargetsConfigurationMenu.class));
	}

	/* Classe decrivant un bouton qui ouvre un ecran */
	class OuvrirOnClickListener implements View.OnClickListener {
		private final Class<? extends Activity> ecran;

		OuvrirOnClickListener(Class<? extends Activity> ecran) {
			this.ecran = ecran;
		}

		@Override
		public void onClick(View v) {
			startActivity(new Intent(MainMenu.this, ecran));
		}
	}
}
