/*
 * Adds nothing to ApiBaseResponse, so the answer carries only the base fields.
 */
package it.evroza.xpay.Models.WebApi.Responses.GestioneContratti;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiCancellaContrattoResponse extends ApiBaseResponse {
}
