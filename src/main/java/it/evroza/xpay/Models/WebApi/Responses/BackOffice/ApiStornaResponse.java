/*
 * Answer with only the base fields; success is read through isSuccess.
 */
package it.evroza.xpay.Models.WebApi.Responses.BackOffice;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiStornaResponse extends ApiBaseResponse {
}
