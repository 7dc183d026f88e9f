package tw.com.galmevel.view;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/**
 * Starts the cloud service's stand-in on a free port of this machine, points the app at it and
 * signs the app in with the seeded account's key.
 */
public class StandInRule extends ExternalResource {
    public static final String API_KEY = "demo-api-key";

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 takes any free port; the app finds the server only through the site root set
        // next.
        server = StandInServer.start(0);
        System.setProperty("galmevel.site_root", server.siteRoot());
        System.setProperty("galmevel.lan_broadcast", "127.0.0.1");
        UserData.set_username("demo@example.com");
        UserData.set_password("demo1234");
        UserData.set_api_key(API_KEY);
        UserData.set_language("en");
    }

    /** Whether the stand-in has seen a request whose line holds every part. */
    public boolean requested(String... parts) {
        for (String request : server.state().requests()) {
            boolean all = true;
            // A request matches only if it holds every part; with no parts given, the first
            // request seen matches.
            for (String part : parts) all &= request.contains(part);
            if (all) return true;
        }
        return false;
    }

    @Override
    protected void after() {
        // The UserData values set in before() are not undone here.
        server.stop();
        System.clearProperty("galmevel.site_root");
        System.clearProperty("galmevel.lan_broadcast");
    }
}
