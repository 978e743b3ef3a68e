/*
 * Downloads the wallet's list of contactless services, builds one ContactlessService per array
 * entry and saves each service's image file, then caches the list in the singleton. getServices is
 * synchronized, so concurrent callers share one download. The cache is reused only while the
 * in-memory list exists and WalletPrefs reports discovery done. A new process always downloads
 * again, because the list field starts null. download is the stream copy used for both the list
 * and the images.
 */
package sg.selmelio.m1.wallet;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.StreamUtils;

/**
 * Loads the contactless services the wallet offers from the service-list server and keeps each
 * service's card image as "<serviceId>.image" in the card directory. The list is read again only
 * after the discovery flag was cleared (WalletPrefs.clearDiscoveryDone); until then the last list
 * read is returned.
 */
public final class ServiceListLoader {

    private static final String TAG = ServiceListLoader.class.getSimpleName();

    /**
     * Created eagerly, so the cached list lives as long as the process.
     */
    private static final ServiceListLoader instance = new ServiceListLoader();

    /**
     * Null until the first successful load. It is replaced only after every entry of the list has
     * been processed.
     */
    private List<ContactlessService> services = null;

    private ServiceListLoader() {
    }

    public static ServiceListLoader getInstance() {
        return instance;
    }

    /**
     * Reads the service list (a JSON array of services) and stores their images. A failure to read
     * the list is thrown; an image that cannot be read is only logged, as the screens then show the
     * default card image.
     */
    public final synchronized List<ContactlessService> getServices(Context context) throws IOException, JSONException {
        WalletPrefs prefs = new WalletPrefs(context);
        if (services != null && prefs.isDiscoveryDone()) {
            return services;
        }

        // The list address can be overridden with the services.url system property.
        URL listUrl = new URL(System.getProperty("services.url", "https://tsm.example/TSM/ServiceListServlet"));
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        download(listUrl, list);
        // The list is parsed before any image is written, so a malformed list throws without
        // touching the card directory or the cache.
        JSONArray array = new JSONArray(list.toString("UTF-8"));

        List<ContactlessService> loaded = new ArrayList<ContactlessService>();
        File directory = prefs.getCardDirectory();
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.getJSONObject(i);
            ContactlessService service = new ContactlessService(data);
            // The image address may be relative to the list's address.
            File image = new File(directory, service.getServiceId() + ".image");
            OutputStream out = null;
            try {
                out = new FileOutputStream(image);
                download(new URL(listUrl, data.getString("serviceImageUrl")), out);
            } catch (IOException e) {
                // Removes a partly written file, leaving the service with no image file. A
                // JSONException from a missing serviceImageUrl is not caught here and aborts the
                // whole load.
                image.delete();
                Log.w(TAG, "Could not load the image of " + service.getServiceName() + ". " + e);
            } finally {
                StreamUtils.closeOutputStream(out);
            }
            // The service is added whether or not its image was stored.
            loaded.add(service);
        }

        services = loaded;
        // Marked only after success, so a load that throws leaves the flag as it was.
        prefs.markDiscoveryDone();
        return services;
    }

    private static void download(URL url, OutputStream out) throws IOException {
        InputStream in = null;
        try {
            in = url.openStream();
            // Copies until the stream ends. The caller owns and closes out; this method closes
            // only the input.
            StreamUtils.copyStream(in, out);
        } finally {
            StreamUtils.closeInputStream(in);
        }
    }
}
