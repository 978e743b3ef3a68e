/*
 * Migration-check response that adds an inner "response" object carrying a flag.
 */
package sg.selmelio.m1.wallet.rest.response;

public class VerifyMigrationResponse extends BaseApiResponse {

    public class Response {
        public String imsi;

        public boolean flag;
    }

    public Response response;
}
