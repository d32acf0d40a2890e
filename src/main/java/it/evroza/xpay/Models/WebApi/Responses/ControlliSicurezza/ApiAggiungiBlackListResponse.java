/*
 * Carries nothing beyond the base answer; the outcome comes from isSuccess.
 */
package it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiAggiungiBlackListResponse extends ApiBaseResponse {
}
