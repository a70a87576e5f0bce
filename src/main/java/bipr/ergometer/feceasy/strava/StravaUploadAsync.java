/*
 * Uploads one file to Strava in the background, using credentials kept in the default shared
 * preferences. onPreExecute reads the saved code and token into fields. doInBackground exchanges
 * the code for a new bearer token when one exists, uploads the first argument and returns 1 or 0.
 * onPostExecute writes the fields back only for 1.
 */
package bipr.ergometer.feceasy.strava;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bipr.ergometer.feceasy.MainMenu;

public class StravaUploadAsync extends AsyncTask<String, Void, Integer>
{

    String token = null;
    String code = null;
	@Override
	protected Integer doInBackground(String... f)
	{
        OAuth2Credentials.errorIfNotSpecified();

        OAuth2Credentials credentials = new OAuth2Credentials();
        credentials.setClientToken(code);

        // Without a saved code the stored token is used unchanged. With one, the token is replaced
        // by the exchange result, which may be null.
        if(code!=null)
        {
            credentials.setClientToken(code);
            token = Authentification.getBearerToken(credentials);
        }

        // Returning 0 here skips the upload, so the preferences are not rewritten.
        if(token==null)
        {
            return 0;
        }

        try
        {
            // Only the first argument is uploaded. Calling execute with no arguments fails inside
            // this try and yields 0.
            Long uploadId = StravaAPI.uploadActivity(token, f[0]);
            Log.d("FECEasy","Id upload : "+Long.toString(uploadId));
        }
        catch(Exception e)
        {
            return 0;
        }

        return 1;
    }

    @Override
    protected void onPreExecute()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainMenu.activite.getApplicationContext());
        code = sp.getString("stravaClientCode", null);
        Log.d("FECEasy","Code dans upload : "+(code!=null ? "present" : "null"));
        token = sp.getString("stravaClientToken", null);
    }

	@Override
	protected void onPostExecute(Integer result)
	{
        if(result==1)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainMenu.activite.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            // Saving the possibly refreshed token lets the next upload start from it.
            editor.putString("stravaClientCode", code);
            editor.putString("stravaClientToken", token);
            editor.commit();
            Toast.makeText(MainMenu.activite.getApplicationContext(),"File succesfully uploaded on Strava.",Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(MainMenu.activite.getApplicationContext(),"Error while uploading file on Strava.",Toast.LENGTH_SHORT).show();
        }

    }
}
