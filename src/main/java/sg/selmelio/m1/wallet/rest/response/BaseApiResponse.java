/*
 * Gson target for the common "status" object in API responses.
 */
package sg.selmelio.m1.wallet.rest.response;

public class BaseApiResponse {

    public class Status {

        public String code;

        public String description;
    }

    public Status status;
}
