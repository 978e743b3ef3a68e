package sg.selmelio.m1.wallet.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.rest.response.VerifyMigrationResponse;

@RunWith(RobolectricTestRunner.class)
public class M1WalletRequestTest {

    private static final String IMSI = "525031234567890";

    @Before
    public void serveApi() throws IOException {
        WalletApiTestSupport.serve();
    }

    @Test
    public void throwableMessagesComeFromResources() {
        M1WalletRequest request = M1WalletRequest.getInstance();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_error_timeout_message),
                request.getThrowableMessage(new SocketTimeoutException()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_error_certificate_message),
                request.getThrowableMessage(new SSLPeerUnverifiedException("pin")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_error_general_message),
                request.getThrowableMessage(new IOException()));
    }

    @Test
    public void passcodeErrorsCarryTheServersDescriptionUntilTheLockout() throws IOException {
        M1WalletRequest request = M1WalletRequest.getInstance();
        M1WalletService service = request.getService();

        assertTrue(service.loginPasscode(IMSI, "246810").execute().isSuccessful());
        Response<BaseApiResponse> wrong = service.loginPasscode(IMSI, "111111").execute();
        assertEquals(401, wrong.code());
        assertEquals("Incorrect passcode", request.getBaseApiResponseErrorMessage(wrong));
        service.loginPasscode(IMSI, "111111").execute();
        Response<BaseApiResponse> locked = service.loginPasscode(IMSI, "111111").execute();
        assertEquals(403, locked.code());
        assertEquals("Too many incorrect passcodes", request.getBaseApiResponseErrorMessage(locked));
        assertEquals(403, service.loginPasscode(IMSI, "246810").execute().code());
    }

    @Test
    public void migrationStatusAndItsErrorMessage() throws IOException {
        M1WalletRequest request = M1WalletRequest.getInstance();
        Response<VerifyMigrationResponse> migrated = request.getService().verifyMigratedStatus(IMSI).execute();
        assertEquals(IMSI, migrated.body().response.imsi);
        assertTrue(migrated.body().response.flag);

        Response<VerifyMigrationResponse> notMigrated = request.getService().verifyMigratedStatus("525039876543210").execute();
        assertEquals(404, notMigrated.code());
        assertEquals("Subscriber has not migrated", request.getVerifyMigrationResponseErrorMessage(notMigrated));

        // a storing call migrates the subscriber
        ApiPayload.ChangePasscodePayload payload = new ApiPayload.ChangePasscodePayload();
        payload.imsi = "525039876543210";
        payload.passcode = "135790";
        assertTrue(request.getService().changePasscode(payload).execute().isSuccessful());
        assertEquals(200, request.getService().verifyMigratedStatus("525039876543210").execute().code());
    }
}
