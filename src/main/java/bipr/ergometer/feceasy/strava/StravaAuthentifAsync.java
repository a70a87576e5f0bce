/*
 * Requests Strava authorization in the background and, when it succeeds, saves the resulting code
 * and bearer token to the default shared preferences. The callbacks share the code and token
 * fields. onPreExecute fills them with saved values, doInBackground replaces them with newly
 * requested ones and returns 1 or 0, and onPostExecute, back on the UI thread, stores them only
 * for 1 and shows a toast either way.
 */
package bipr.ergometer.feceasy.strava;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bipr.ergometer.feceasy.MainMenu;
import bipr.ergometer.feceasy.TrainerConfigurationMenu;

public class StravaAuthentifAsync extends AsyncTask<Void, Void, Integer>
{
    String code;
    String token;

	@Override
	protected Integer doInBackground(Void... params)
	{
        // Result convention read by onPostExecute: 1 means a usable bearer token was obtained, 0
        // means anything else.
        Integer authentificationWorked = 0;
        try
        {
            OAuth2Credentials.errorIfNotSpecified();

            OAuth2Credentials credentials = new OAuth2Credentials();
            credentials.setClientToken(null);
            // The code obtained here becomes the client token of the credentials used for the
            // bearer token exchange just below.
            code = Authentification.getOAuth2Credentials();
            Log.d("FECEasy","code"+(code!=null ? " received" : " null"));
            credentials.setClientToken(code);
            token = Authentification.getBearerToken(credentials);
            Log.d("FECEasy","bearer token.2 "+(token!=null ? "received" : "null"));

            // A null token or one of length 0 or 1 counts as failure, so a token such as "x"
            // returns 0 and nothing is stored.
            if(token==null || token.length()<=1)
            {
                authentificationWorked = 0;
            }
            else
            {
                authentificationWorked = 1;
            }
        }
        catch (Exception e)
        {
            // Any exception from the credential check or either request also gives 0, which leaves
            // the stored preferences unchanged.
            authentificationWorked = 0;
        }
        return authentificationWorked;
	}

    @Override
    protected void onPreExecute()
    {
        code = null;
        token = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TrainerConfigurationMenu.activity.getApplicationContext());
        code = sp.getString("stravaClientCode", null);
        token = sp.getString("stravaClientToken", null);

    }

	@Override
    protected void onPostExecute(Integer authentificationWorked)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TrainerConfigurationMenu.activity.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        if(authentificationWorked==1)
        {
            // StravaUploadAsync reads these same keys back before each upload.
            editor.putString("stravaClientCode", code);
            editor.putString("stravaClientToken", token);
            editor.commit();
            Toast.makeText(MainMenu.activite.getApplicationContext(),"Strava automatic upload succefully configurated.",Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(MainMenu.activite.getApplicationContext(),"Error while configuring Strava automatic upload.",Toast.LENGTH_SHORT).show();
        }

    }
}
