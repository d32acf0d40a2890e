/*
 * Sends only the alias given to ApiBaseRequest and adds no field or MAC parameter.
 */
package it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiReportBlackListRequest extends ApiBaseRequest {

    public ApiReportBlackListRequest(String alias) {
        super(alias);
    }
}
