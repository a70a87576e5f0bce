package bipr.ergometer.feceasy.strava;

import android.net.Uri;

import bipr.ergometer.feceasy.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Strava's OAuth2 sign-in, against the server of the strava_url setting.
 */
public class Authentification
{
    /** Where the authorize step sends its code; only the redirect itself is read. */
    static final String REDIRECT_URI = "http://localhost/exchange_token";

    /**
     * The authorize step: returns the code that the server's redirect carries, null when the
     * server does not redirect.
     */
    public static String getOAuth2Credentials() throws IOException
    {
        URL url = new URL(OAuth2Credentials.reglage(R.string.strava_url) + "/oauth/authorize?client_id="
                + URLEncoder.encode(OAuth2Credentials.reglage(R.string.strava_client_id), "UTF-8")
                + "&response_type=code&approval_prompt=auto&scope=activity:write&redirect_uri="
                + URLEncoder.encode(REDIRECT_URI, "UTF-8"));
        HttpURLConnection connexion = (HttpURLConnection) url.openConnection();
        connexion.setInstanceFollowRedirects(false);
        try
        {
            String redirection = connexion.getHeaderField("Location");
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP || redirection == null)
            {
                return null;
            }
            return Uri.parse(redirection).getQueryParameter("code");
        }
        finally
        {
            connexion.disconnect();
        }
    }

    /**
     * Exchanges the credentials' code, with the client id and secret, for an access token; null
     * when the server refuses or can't be reached.
     */
    public static String getBearerToken(OAuth2Credentials credentials)
    {
        try
        {
            String formulaire = "client_id=" + URLEncoder.encode(OAuth2Credentials.reglage(R.string.strava_client_id), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(OAuth2Credentials.reglage(R.string.strava_client_secret), "UTF-8")
                    + "&code=" + URLEncoder.encode(credentials.getClientToken(), "UTF-8")
                    + "&grant_type=authorization_code";
            HttpURLConnection connexion = (HttpURLConnection) new URL(OAuth2Credentials.reglage(R.string.strava_url) + "/oauth/token").openConnection();
            connexion.setDoOutput(true);
            connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream sortie = connexion.getOutputStream())
            {
                sortie.write(formulaire.getBytes("UTF-8"));
            }
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            return new JSONObject(StravaAPI.lire(connexion)).getString("access_token");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
