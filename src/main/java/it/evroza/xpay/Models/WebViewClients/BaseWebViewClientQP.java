package it.evroza.xpay.Models.WebViewClients;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.WebApi.Classes.FrontOffice;
import it.evroza.xpay.WebApi.Classes.HostedPayments;
import it.evroza.xpay.WebApi.Classes.PrimiPagamentiRecurring;
import it.evroza.xpay.WebApi.Classes.Ricorrenze;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Objects;

/**
 * Questa è una classe base da utilizzare per i WebViewClients utilizzati per le
 * WebViews usate durante l'esecuzione delle pagine di pagamento xpay da sdk.
 */
public class BaseWebViewClientQP extends WebViewClient {
    /**
     * Charset name passed to URLDecoder.decode.
     */
    private static final String UTF_8 = "UTF-8";
    private ProgressBar mProgressLoader;
    FrontOffice frontOffice;
    protected Activity activity;
    protected HostedPayments hostedPayments;
    protected Ricorrenze ricorrenze;
    protected PrimiPagamentiRecurring primiPagamentiRecurring;

    /**
     * Each public constructor sets exactly one of frontOffice, hostedPayments,
     * primiPagamentiRecurring and ricorrenze. The other three stay null.
     */
    private BaseWebViewClientQP(Activity activity) {
        this.activity = activity;
        initViews();
    }

    public BaseWebViewClientQP(FrontOffice frontOffice, Activity activity) {
       this(activity);
        this.frontOffice = frontOffice;
    }

    public BaseWebViewClientQP(HostedPayments hostedPayments, Activity activity) {
        this(activity);
        this.hostedPayments = hostedPayments;
    }

    public BaseWebViewClientQP(PrimiPagamentiRecurring primiPagamentiRecurring, Activity activity) {
        this(activity);
        this.primiPagamentiRecurring = primiPagamentiRecurring;
    }

    public BaseWebViewClientQP(Ricorrenze ricorrenze, Activity activity) {
        this(activity);
        this.ricorrenze = ricorrenze;
    }

    /**
     * The loader is looked up in the activity's current layout. The activity must already have a
     * content view containing progress_web_loader, otherwise mProgressLoader is null and
     * onPageStarted throws.
     */
    private void initViews(){
        mProgressLoader = activity.findViewById(R.id.progress_web_loader);
    }

    private static boolean isXPayProtocolUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "sdk.xpay.it".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Metodo che converte la stringa di ritorno alla API FrontOffice QuickPay
     * in un oggetto comodo da utilizzare.
     * @param responseString la stringa di esito alla esecuzione del comando
     * @return l'oggetto di risposta alla API FrontOffice del tipo ApiFrontOfficeQPResponse.
     */
    private ApiFrontOfficeQPResponse castToResponse(String responseString) {
        //Parametri variabili in esito.
        HashMap<String, String> extraParameters = new HashMap<>();

        //Parametri obbligatori.
        long importo = 0L;
        String alias = null;
        String codTrans = null;
        String divisa = null;
        String brand = null;
        String mac = null;
        String esito = null;
        String data = null;
        String orario = null;
        String codAut = null;

        // Pairs are split on '&', then on '='. The key is the text before the first '=', and the
        // value is the text between the first and second '='. Both "alias=" and "alias" yield a
        // null value.
        String[] rawParams = responseString.split("&");
        for (String parameter : rawParams) {
            String[] keyAndValue = parameter.split("=");
            String key = keyAndValue[0];
            String value = null;
            if (keyAndValue.length > 1 && keyAndValue[1] != null) {
                try {
                    // If decoding fails, the value stays null. UTF-8 is always supported by the
                    // Java platform, so the catch is not reached in practice.
                    value = URLDecoder.decode(keyAndValue[1], UTF_8);

                } catch (UnsupportedEncodingException e) {
                    XPayLogger.logError(e.getMessage());
                }

            }

            // A repeated key overwrites the earlier value. Unknown keys go into extraParameters,
            // including null values.
            switch (key) {
                case "importo":
                    // A missing value counts as 0, and a non-numeric one throws
                    // NumberFormatException. For example, "importo=1050&divisa=EUR&foo=x" gives
                    // importo 1050, divisa "EUR" and extraParameters {foo=x}.
                    String importoString = Objects.toString(value, "0");
                    importo = Long.parseLong(importoString);
                    break;
                case "alias":
                    alias = value;
                    break;
                case "codTrans":
                    codTrans = value;
                    break;
                case "divisa":
                    divisa = value;
                    break;
                case "brand":
                    brand = value;
                    break;
                case "mac":
                    mac = value;
                    break;
                case "esito":
                    esito = value;
                    break;
                case "data":
                    data = value;
                    break;
                case "orario":
                    orario = value;
                    break;
                case "codAut":
                    codAut = value;
                    break;
                default:
                    extraParameters.put(key, value);
            }
        }
        return new ApiFrontOfficeQPResponse(
                alias,
                importo,
                codTrans,
                divisa,
                brand,
                mac,
                esito,
                data,
                orario,
                codAut,
                extraParameters);
    }

    /**
     * Metodo che si occupa della gestione del protocollo xpay in sdk.
     * Quando l'url della richiesta contiene l'URL dell'sdk,
     * l'attività viene chiusa e viene chiamata la funzione di callback
     * del pagamento. A seconda dell'url ricevuto verranno chiamate
     * funzioni differenti.
     * @param url url su cui è stato fatto il redirect/è stata generata la richiesta HTTP.
     * @throws MacException in caso di errore nella verifica del MAC ricevuto tramite redirect.
     */
    protected void castXPayProtocol(String url) throws MacException {
        // The URL is split at every '?', so only the text between the first and second '?' is
        // parsed. lines[0] must exactly match one of the cases below, including the trailing slash
        // for confirmation.
        String[] lines = url.split("\\?");
        ApiFrontOfficeQPResponse apiResponse;
        ApiErrorResponse error ;
        if(lines.length > 1){
            // Only frontOffice callbacks are invoked, whichever constructor built this client.
            apiResponse = castToResponse(lines[1]);
            switch (lines[0]) {
                case "https://sdk.xpay.it/":
                    //Pagamento andato a buon fine. Callback onConfirm.
                    if(ApiRequestUtils.isMacValidFrontOffice(apiResponse)) {
                        frontOffice.frontOfficeQPCallback.onConfirm(apiResponse);
                    }else{
                        apiResponse.setError(new it.evroza.xpay.Models.Error("MAC_ERROR", "I codici MAC calcolati non corrispondono!"));
                        apiResponse.invalidateResponse();
                        frontOffice.frontOfficeQPCallback.onConfirm(apiResponse);
                    }
                    break;
                // The cancel path performs no MAC check.
                case "https://sdk.xpay.it/annulment":
                    //Annullamento del pagamento. Callback onCancel.
                    frontOffice.frontOfficeQPCallback.onCancel(apiResponse);
                    break;
                default:
                    //Errore generico con un contenuto non valido per xpayProtocol.
                    error = new ApiErrorResponse(new it.evroza.xpay.Models.Error("1", "Generic error"));
                    frontOffice.frontOfficeQPCallback.onError(error);
            }
        }else{
            // A URL with no query part is reported as a generic error, never as confirm or cancel.
            error = new ApiErrorResponse(new it.evroza.xpay.Models.Error("1", "Generic error"));
            frontOffice.frontOfficeQPCallback.onError(error);
        }

        //Chiudo l'attività
        activity.finish();
    }

    /**
     * Viene richiamato quando si presenta una risorsa all'interno della WebView.
     * Necessario per la gestione dell'xpay-protocol.
     * @param view la webView che sta eseguendo il caricamento.
     * @param url l'url di riferimento della pagina web.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        // Resource loads are checked too, so the sdk URL is caught even when it is not a top-level
        // navigation.
        if (isXPayProtocolUrl(url)) {
            try {
                castXPayProtocol(url);
            } catch (MacException e) {
                XPayLogger.logError(e.getMessage());
            }
        }
    }

    /**
     * Metodo che viene chiamato quando la pagina web smette di caricare.
     * @param view la webView che utilizza il client.
     * @param url l'url di riferimento della pagina.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        //Una volta completato il caricamento della pagina, nascondo la progressBar
        mProgressLoader.setVisibility(View.GONE);

        XPayLogger.logInfo("Finished loading WebView page: " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The loader is shown on every page start and hidden on every finish, so a chain of
        // redirects toggles it repeatedly.
        super.onPageStarted(view, url, favicon);

        //Una volta che inizia il caricamento della pagina, mostro la progressBar
        mProgressLoader.setVisibility(View.VISIBLE);

        XPayLogger.logInfo("Start loading WebView page: " + url);
    }

    /**
     * Metodo che viene chiamato quando si riscontra un errore nel certificato SSL
     * di una delle pagine.
     *
     * @param view    la webView che utilizza il client WebViewClient.
     * @param handler il gestore degli errori SSL.
     * @param error   l'errore ricevuto.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default implementation cancels the load, so a page with a certificate error is never
        // shown. The certificate details are only logged.
        super.onReceivedSslError(view, handler, error);
        String message = "Error on SSL. Certificate:\n" +
                "Issued by: " + error.getCertificate().getIssuedBy().getCName() + "\n" +
                "Issued to: " + error.getCertificate().getIssuedTo().getCName() + "\n" +
                "Valid not before: " + error.getCertificate().getValidNotBeforeDate() + "\n" +
                "Valid not after: " + error.getCertificate().getValidNotAfterDate();

        XPayLogger.logError(message);
    }

    /**
     * Metodo che viene chiamato quando una risorsa all'interno della WebView sta
     * per essere caricata. Necessario per la gestione del xpay-protocol.
     *
     * @param view la webView che utilizza il layout.
     * @param url  l'url di riferimento della pagina.
     * @return true se la risorsa punta all'xpay-protocol, false altrimenti.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the sdk URL itself once the callback has
        // run.
        if (isXPayProtocolUrl(url)) {
            try {
                castXPayProtocol(url);
            } catch (MacException e) {
                XPayLogger.logError(e.getMessage());
            }
            return true;
        } else
            return false;
    }
}
