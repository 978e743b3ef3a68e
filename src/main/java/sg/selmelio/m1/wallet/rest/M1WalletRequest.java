/*
 * Builds one shared Retrofit client for the wallet API and turns failed calls into user-facing
 * messages. The private constructor runs once. It pins the API host's certificate, sets 60-second
 * connect and read timeouts, and builds the service proxy that callers get from getService. When a
 * call fails, callers pass the error Response, or the Throwable from a network failure, to the
 * helper methods here. Those methods return either the server's status description or a string
 * resource.
 */
package sg.selmelio.m1.wallet.rest;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import android.util.Log;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import sg.M1WalletApplication;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.rest.response.VerifyMigrationResponse;
import sg.com.m1.nfcwallet.R;

public class M1WalletRequest {

    private String LOG_TAG = "M1WalletRequest";

    private final int TIMEOUT = 60;

    private Retrofit retrofit;

    private M1WalletService service;

    /**
     * This instance is created eagerly when the class loads, so the pinner, client and service are
     * built only once per process.
     */
    private static M1WalletRequest ourInstance = new M1WalletRequest();

    public static M1WalletRequest getInstance() {
        return ourInstance;
    }

    private M1WalletRequest() {
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("walletapi.example","sha256/uGBimkJSQSWlKQMeucM5flqGQycM0hrQ5ap/2O4KE0I=")
                .build();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Connections to the pinned host are rejected unless a certificate in the chain matches
        // the pin. That failure arrives as SSLPeerUnverifiedException, which getThrowableMessage
        // handles.
        httpClient.certificatePinner(certificatePinner);

        OkHttpClient okHttpClient = httpClient.build();

        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("wallet.api.url", "https://walletapi.example/"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(M1WalletService.class);
    }

    public M1WalletService getService() {
        return service;
    }

    public String getBaseApiResponseErrorMessage(Response<BaseApiResponse> response) {
        BaseApiResponse errorResponse = null;

        try {
            Gson gson = new Gson();

            // errorBody().string() consumes the body, so only one error-message helper should be
            // called per response. A null or non-JSON body throws, and the catch below absorbs it.
            errorResponse = gson.fromJson(response.errorBody().string(), BaseApiResponse.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        // The general error string is returned when parsing failed or the JSON had no "status"
        // object. Otherwise the server's status.description is returned, even if that description
        // is null.
        return (errorResponse == null || errorResponse.status == null) ? M1WalletApplication.getAppContext().getString(R.string.api_error_general_message) : errorResponse.status.description;
    }

    public String getVerifyMigrationResponseErrorMessage(Response<VerifyMigrationResponse> response) {
        VerifyMigrationResponse errorResponse = null;

        try {
            Gson gson = new Gson();

            errorResponse = gson.fromJson(response.errorBody().string(), VerifyMigrationResponse.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        return (errorResponse == null || errorResponse.status == null) ? M1WalletApplication.getAppContext().getString(R.string.api_error_general_message) : errorResponse.status.description;
    }

    /**
     * Maps the throwable's type to a message: a pinning failure gets the certificate text, a
     * timeout gets the timeout text, and anything else, including null, gets the general text.
     */
    public String getThrowableMessage(Throwable throwable) {
        if (throwable instanceof SSLPeerUnverifiedException) {
            return M1WalletApplication.getAppContext().getString(R.string.api_error_certificate_message);
        }
        else if (throwable instanceof SocketTimeoutException) {
            return M1WalletApplication.getAppContext().getString(R.string.api_error_timeout_message);
        }
        else {
            return M1WalletApplication.getAppContext().getString(R.string.api_error_general_message);
        }
    }
}
