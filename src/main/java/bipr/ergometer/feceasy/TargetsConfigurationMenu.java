/*
 * Lets the user edit eight whole-number targets kept in the default SharedPreferences under keys
 * "target1" to "target8". restaurer, run from onCreate and again from onRestoreInstanceState,
 * wires the back button to close without saving and the save button to call sauvegarder and then
 * close, and fills each field from its stored value or a default. sauvegarder parses every field
 * into its matching int and commits them together in one editor. The int fields hold the last
 * values loaded or saved.
 */
package bipr.ergometer.feceasy;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class TargetsConfigurationMenu extends AppCompatActivity {
	
	final static String versionCode = "F1587" ;
	final static String configKey = "YOUR_CONFIG_KEY";

	public EditText ettarget1;
	public EditText ettarget2;
	public EditText ettarget3;
	public EditText ettarget4;
	public EditText ettarget5;
	public EditText ettarget6;
	public EditText ettarget7;
	public EditText ettarget8;
	
	/**
	 * In-memory copies of the eight targets; restaurer loads them and sauvegarder overwrites them
	 * as it parses.
	 */
	public int target1;
	public int target2;
	public int target3;
	public int target4;
	public int target5;
	public int target6;
	public int target7;
	public int target8;


	public Button targetConfigBack;
	public Button targetConfigSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// The layout must be set before restaurer, since it looks up every button and field by id.
		setContentView(R.layout.targets_configuration);

		restaurer() ;
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The stored values are applied before super restores the view state, so unsaved edits
        // survive when the activity is recreated.
        restaurer() ;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
            // Only the framework's default saving happens, so the fields' own saved text is what
            // super.onRestoreInstanceState puts back after restaurer.
            super.onSaveInstanceState(savedInstanceState);
    }
 	
    
    public void sauvegarder() {

    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    	SharedPreferences.Editor editor = sharedPref.edit();
    	    
    	// parseInt throws on empty or non-numeric text. Since commit only happens at the end,
    	// nothing is saved in that case, and the save button's handler tells the user.
    	target1 = Integer.parseInt( ((EditText)findViewById(R.id.target1)).getText().toString() );
    	editor.putInt("target1", target1);
    	
    	// Fields are parsed in order, so a failure at, say, target3 has already changed target1
    	// and target2 in memory while nothing is stored.
    	target2 = Integer.parseInt( ((EditText)findViewById(R.id.target2)).getText().toString() );
    	editor.putInt("target2", target2);
    	
    	target3 = Integer.parseInt( ((EditText)findViewById(R.id.target3)).getText().toString() );
    	editor.putInt("target3", target3);

    	target4 = Integer.parseInt( ((EditText)findViewById(R.id.target4)).getText().toString() );
    	editor.putInt("target4", target4);

    	target5 = Integer.parseInt( ((EditText)findViewById(R.id.target5)).getText().toString() );
    	editor.putInt("target5", target5);
    	
    	target6 = Integer.parseInt( ((EditText)findViewById(R.id.target6)).getText().toString() );
    	editor.putInt("target6", target6);
    	
    	target7 = Integer.parseInt( ((EditText)findViewById(R.id.target7)).getText().toString() );
    	editor.putInt("target7", target7);
    	
    	target8 = Integer.parseInt( ((EditText)findViewById(R.id.target8)).getText().toString() );
    	editor.putInt("target8", target8);

    	// commit writes synchronously, so the values are stored before the save handler calls
    	// finish.
    	editor.commit();
    }
    
  	 
   @Override
     protected void onDestroy() {
   	  super.onDestroy() ;
     }
   
   public void restaurer() {
  	   

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
  	   
  	 	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
  	 		targetConfigBack = (Button)findViewById(R.id.targetConfigBack) ;
  	 		targetConfigSave = (Button)findViewById(R.id.targetConfigSave) ;
        }
  	 	else {
  	 		targetConfigBack = (Button)findViewById(R.id.targetConfigBack) ;
  	 		targetConfigSave = (Button)findViewById(R.id.targetConfigSave) ;
        }
  	 
  	 // A button missing from the layout is just left without a handler.
  	 if ( targetConfigBack !=null ) 
  	 	targetConfigBack.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
		  	 	});
  	 
  	 if ( targetConfigSave !=null )
  	 	targetConfigSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Saved before finishing, so a parse failure keeps the activity open and says why.
					try {
						sauvegarder();
						finish(); // fermer l'activite
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Each target must be a whole number.", Toast.LENGTH_SHORT).show();
					}
					 					
				}
			});
  	 	
  	 	 
  	 // Each field shows its stored value or its default; a fresh install shows 50, 100, 150, 200,
  	 // 230, 260, 290 and 320.
  	 ettarget1 = (EditText)findViewById( R.id.target1 ) ;
  	 target1 = sharedPref.getInt("target1", 50);
  	 ettarget1.setText( Integer.toString(target1) );
  	 
  	 ettarget2 = (EditText)findViewById( R.id.target2 ) ;
  	 target2 = sharedPref.getInt("target2", 100);
  	 ettarget2.setText( Integer.toString(target2) );
  	 
  	 ettarget3 = (EditText)findViewById( R.id.target3 ) ;
  	 target3 = sharedPref.getInt("target3", 150);
  	 ettarget3.setText( Integer.toString(target3) );
  	 
  	 ettarget4 = (EditText)findViewById( R.id.target4 ) ;
  	 target4 = sharedPref.getInt("target4", 200);
  	 ettarget4.setText( Integer.toString(target4) );
  	 
  	 ettarget5 = (EditText)findViewById( R.id.target5 ) ;
  	 target5 = sharedPref.getInt("target5", 230);
  	 ettarget5.setText( Integer.toString(target5) );
  	 
  	 ettarget6 = (EditText)findViewById( R.id.target6 ) ;
  	 target6 = sharedPref.getInt("target6", 260);
  	 ettarget6.setText( Integer.toString(target6) );
  	 
  	 ettarget7 = (EditText)findViewById( R.id.target7 ) ;
  	 target7 = sharedPref.getInt("target7", 290);
  	 ettarget7.setText( Integer.toString(target7) );
  	 
  	 ettarget8 = (EditText)findViewById( R.id.target8 ) ;
  	 target8 = sharedPref.getInt("target8", 320);
  	 ettarget8.setText( Integer.toString(target8) );

   }
   
}
