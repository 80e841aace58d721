import javax.microedition.midlet.MIDlet;

public final class BrowserLauncher
{   public MIDlet midlet = null;
    public boolean enabled = false;

    public BrowserLauncher (MIDlet m)
    {   midlet = m;
        enabled = true;
    }

// hands the URL to the platform; returns true if the request was issued
    public final boolean openUrl (String url)
    {   boolean success = false;

        try
		{   if (enabled)
			{   midlet.platformRequest (url);
				success = true;
			}
		}
        catch (Exception err)
		{   err.printStackTrace ();
		}

        return success;
    }
}
