package bipr.ergometer.feceasy.strava;

import bipr.ergometer.feceasy.MainMenu;
import bipr.ergometer.feceasy.R;

/**
 * The app's Strava client (client id and secret, settings in res/values) and the code its user
 * granted it.
 */
public class OAuth2Credentials
{
    private String clientToken;

    /**
     * Throws when the Strava client id or client secret setting is empty.
     */
    public static void errorIfNotSpecified()
    {
        if (reglage(R.string.strava_client_id).isEmpty() || reglage(R.string.strava_client_secret).isEmpty())
        {
            throw new IllegalStateException("Strava client id and client secret must be set in res/values.");
        }
    }

    /**
     * The authorization code granted to the app, exchanged for a bearer token.
     */
    public void setClientToken(String clientToken)
    {
        this.clientToken = clientToken;
    }

    public String getClientToken()
    {
        return clientToken;
    }

    static String reglage(int id)
    {
        return MainMenu.activite.getString(id);
    }
}
