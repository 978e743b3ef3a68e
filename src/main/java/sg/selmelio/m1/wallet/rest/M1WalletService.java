package sg.selmelio.m1.wallet.rest;

import c.b.a_2;
import c.b.f;
import c.b.n;
import c.b.o;
import c.b.r;
import c.b.s;
import c.b_2;

import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.rest.response.VerifyMigrationResponse;

/**
 * Obtain this through M1WalletRequest.getService(), which creates it once for the process.
 */
public interface M1WalletService {

    @f(a = "passcodes")
    b_2<BaseApiResponse> loginPasscode(@s(a = "imsi") String imsi, @s(a = "passcode") String passcode);

    @f(a = "passcodes/{imsi}")
    b_2<VerifyMigrationResponse> verifyMigratedStatus(@r(a = "imsi") String imsi);

    @n(a = "passcodes")
    b_2<BaseApiResponse> changePasscode(@a_2 ApiPayload.ChangePasscodePayload payload);

    /**
     * Same path and payload type as changePasscode. Only the method annotation differs.
     */
    @o(a = "passcodes")
    b_2<BaseApiResponse> updatePasscodeFlag(@a_2 ApiPayload.ChangePasscodePayload payload);

    @n(a = "customerInfo")
    b_2<BaseApiResponse> verifyCustInfo(@a_2 ApiPayload.VerifyCustInfoPayload payload);
}
