package sg.selmelio.m1.wallet.rest;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class M1WalletRequestTest {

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
}
