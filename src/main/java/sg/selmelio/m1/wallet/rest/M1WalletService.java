/*
 * Retrofit interface for the wallet API. Each method returns a Call that the caller must execute
 * or enqueue. Paths are relative to the base URL set in M1WalletRequest.
 */
package sg.selmelio.m1.wallet.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.rest.response.VerifyMigrationResponse;

public interface M1WalletService {

    @GET("passcodes")
    Call<BaseApiResponse> loginPasscode(@Query("imsi") String imsi, @Query("passcode") String passcode);

    @GET("passcodes/{imsi}")
    Call<VerifyMigrationResponse> verifyMigratedStatus(@Path("imsi") String imsi);

    @POST("passcodes")
    Call<BaseApiResponse> changePasscode(@Body ApiPayload.ChangePasscodePayload payload);

    /**
     * This uses the same payload type as changePasscode, but sends it with PUT instead of POST.
     */
    @PUT("passcodes")
    Call<BaseApiResponse> updatePasscodeFlag(@Body ApiPayload.ChangePasscodePayload payload);

    @POST("customerInfo")
    Call<BaseApiResponse> verifyCustInfo(@Body ApiPayload.VerifyCustInfoPayload payload);
}
