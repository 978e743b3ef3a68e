/*
 * Wraps one contactless service description read from a JSON object, along with static checks that
 * match an AID string against fixed literals. The constructor fills all nine final fields in one
 * pass, so the object cannot change once built. Only four fields have getters; the rest surface
 * only in toString.
 */
package sg.selmelio.m1.wallet.card;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactlessService {

    /**
     * Exact, case-sensitive match on the literal; a null aid gives false because equals is called
     * on the constant, and the two checks below work the same way.
     */
    public static final boolean isPpmcAid(String aid) {
        return "A00000000410101201".equals(aid);
    }

    public static final boolean isDbsOneTapAid(String aid) {
        return ("A00000000410101101".equals(aid) || "11100201".equals(aid));
    }

    public static final boolean isImagineAmexAid(String aid) {
        return ("A00000002501041201".equals(aid));
    }

    private final String id;
    private final String serviceId;
    private final String serviceName;
    private final String serviceDescription;
    private final long   startDate;
    private final String serviceVersion;
    private final String serviceProviderId;
    private final String serviceProviderName;
    private final String serviceImageUrl;

    /**
     * Null is refused before any key is read; after that each getString or getLong throws
     * JSONException on a missing key, so no half-filled object is ever returned.
     */
    public ContactlessService(JSONObject data) throws JSONException {
        if (data == null) {
            throw new IllegalArgumentException("Specified JSONObject is null!");
        }
        id = data.getString("id");
        serviceId = data.getString("serviceId");
        serviceName = data.getString("serviceName");
        serviceDescription = data.getString("serviceDescription");
        startDate = data.getLong("startDate");
        serviceVersion = data.getString("serviceVersion");
        serviceProviderId = data.getString("serviceProviderId");
        serviceProviderName = data.getString("serviceProviderName");
        serviceImageUrl = data.getString("serviceImageUrl");
    }

    public final String getServiceDescription() {
        return serviceDescription;
    }

    public final String getServiceId() {
        return serviceId;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final String getServiceProviderName() {
        return serviceProviderName;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": id=" + id + ", serviceId=" + serviceId + ", serviceName=" + serviceName + ", serviceDesc=" + serviceDescription + ", startDate=" + startDate
                + ", serviceVersion=" + serviceVersion + ", serviceProviderId=" + serviceProviderId + ", serviceProviderName=" + serviceProviderName + ", serviceImageURL=" + serviceImageUrl);
    }

}
