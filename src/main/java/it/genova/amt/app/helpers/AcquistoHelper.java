/*
 * Builds the JSON that drives ticket purchases and pass renewals. Static methods assemble Google
 * Pay payment-sheet requests. Instance methods send the resulting card, coupon or Google Pay nonce
 * to the ticketing server through Volley. Every purchase and renewal entry point follows one path:
 * build the common body, add one payment-specific field, then call postRequest, whose outcome
 * reaches a PurchaseCallback. An instance keeps the activity and the device language read at
 * construction, and reuses both in every body and URL. It also fetches the ticket list and loads
 * ticket images in the background, caching them through GlobalVars.
 */
package it.genova.amt.app.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.amt.AppUtils;
import app.amt.TransitCallback;
import it.genova.amt.app.R;
import it.genova.amt.app.models.AvailableTicket;
import it.genova.amt.app.vars.GlobalVars;
import app.transit.CardData;
import app.transit.TicketProduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcquistoHelper {
    static {
        // Runs once at class initialisation, before any native getter below can be called; if the
        // library cannot be loaded, the class fails to initialise.
        System.loadLibrary("keys");
    }

    private Activity activity;
    /**
     * Captured once, so a locale change after construction does not affect this instance's bodies
     * or ticket URL.
     */
    private String language;

    public AcquistoHelper(Activity activity) {
        this.activity = activity;
        this.language = Locale.getDefault().getLanguage();
    }



    /**
     * Common renewal body: the amount is sent in cents, and startValidity is the product's
     * validUntil date formatted as yyyy-MM-dd in the default time zone. The caller adds the
     * payment field.
     */
    private JSONObject buildRenewalBody(String cardNumber, TicketProduct renewal, String transactionCode, String userMail) throws JSONException {
        JSONObject body = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        body.put("cardNumber", cardNumber);
        body.put("transactionCode", transactionCode);
        body.put("renewType", renewal.getProductNumber());
        body.put("renewAmount", renewal.getPriceCents());
        body.put("startValidity", sdf.format(renewal.getValidUntil()));
        body.put("lang", language);
        body.put("userMail", userMail);
        body.put("deviceId", AppUtils.getAndroidId(activity));
        return body;
    }

    /**
     * Appends the clock's last four millisecond digits without zero padding: card 123 at a millis
     * value ending in 0042 gives "TRXACP12342".
     */
    public static String buildRenewalTransactionCode(CardData card) {
        return "TRXACP" + card.cardNumber + System.currentTimeMillis() % 10000L;
    }

    public static String buildTransactionCode() {
        return "TRXA" + System.currentTimeMillis();
    }


    private static JSONArray allowedAuthMethods() {
        return new JSONArray()
                .put("PAN_ONLY")
                .put("CRYPTOGRAM_3DS");
    }

    private static JSONArray allowedCardNetworks() {
        return new JSONArray()
                .put("MASTERCARD")
                .put("VISA")
                .put("AMEX");
    }

    /**
     * Card method without tokenization. buildPaymentsRequest uses it as is, and
     * tokenizedCardMethod extends the same object.
     */
    private static JSONObject cardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");
        cardPaymentMethod.put("parameters", new JSONObject()
                .put("allowedAuthMethods", allowedAuthMethods())
                .put("allowedCardNetworks", allowedCardNetworks()));
        return cardPaymentMethod;
    }

    /**
     * Base configuration for google pay API
     */
    private static JSONObject baseRequest() {
        JSONObject baseRequest = null;
        try {
            // Google Pay API version 2.0 header; if put throws, the catch leaves the result null.
            baseRequest = new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseRequest;
    }

    /** Gateway Integration: Identify your gateway and your app's gateway merchant identifier
     */
    private static JSONObject gatewayTokenization() {
        // The gateway merchant id comes from the native library. If a put throws, the partly
        // filled object is still returned.
        JSONObject tokenizationSpec = new JSONObject();
        try {
            tokenizationSpec.put("type", "PAYMENT_GATEWAY");
            tokenizationSpec.put("parameters", new JSONObject()
                    .put("gateway", "nexi")
                    .put("gatewayMerchantId", getMerchantID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tokenizationSpec;
    }

    private static JSONObject tokenizedCardMethod() throws JSONException {
        JSONObject cardPaymentMethod = cardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", gatewayTokenization());
        return cardPaymentMethod;
    }
    /**
     * Carries only the API version and the untokenized card method: no price, merchant or
     * tokenization data.
     */
    public static JSONObject buildPaymentsRequest() throws JSONException {
        JSONObject paymentDataRequest = baseRequest();
        JSONArray allowedPaymentMethods = new JSONArray().put(cardPaymentMethod());
        paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods);
        return paymentDataRequest;
    }

    /**
     * Provide the transaction info with the total price of the tickets.
     */
    private static JSONObject ticketTransactionInfo(AvailableTicket ticket, int quantity) throws JSONException {
        float totalPrice = ticket.ticketCost * quantity;
        // Locale.ENGLISH forces a dot as decimal separator, which an Italian default locale would
        // turn into a comma. A total of 4.5 is sent as "4.50".
        String formattedAmount = String.format(Locale.ENGLISH,"%.2f", totalPrice);
        JSONObject transactionInfo = new JSONObject();
        transactionInfo.put("totalPrice", formattedAmount);
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", "EUR");
        transactionInfo.put("totalPriceLabel", "Importo totale");
        transactionInfo.put("countryCode", "IT");
        transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
        return transactionInfo;
    }



    private static JSONObject merchantInfo() throws JSONException {
        return new JSONObject().put("merchantName", "EXAMPLE MERCHANT");
    }



    /**
     * Creates the Google Pay payment request for the purchase of tickets.
     *
     * @param ticket is the type of ticket
     * @param quantity is the amount of tickets to be bought
     * @return is the JSON of the payment request
     * @throws JSONException if the base of the JSON request cannot be build
     */
    public static JSONObject buildTicketPaymentRequest(AvailableTicket ticket, int quantity) throws JSONException {
        // Combines the tokenized card method, the summed ticket price and merchant info, and asks
        // the payment sheet to collect the payer's email.
        JSONObject paymentDataRequest = baseRequest();

        JSONArray allowedPaymentMethods = new JSONArray().put(tokenizedCardMethod());
        paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods);

        paymentDataRequest.put(
                "transactionInfo",
                ticketTransactionInfo(ticket, quantity));

        paymentDataRequest.put("merchantInfo", merchantInfo());

        paymentDataRequest.put("emailRequired", true);

        return paymentDataRequest;
    }

    private static JSONObject renewalTransactionInfo(TicketProduct renewalProduct) throws JSONException {
        // Uses the price in euros, while the renewal body built by buildRenewalBody sends
        // getPriceCents; a price of 12.5 appears here as "12.50".
        float totalPrice = renewalProduct.getPrice();
        String formattedAmount = String.format(Locale.ENGLISH,"%.2f", totalPrice);
        JSONObject transactionInfo = new JSONObject();
        transactionInfo.put("totalPrice", formattedAmount);
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", "EUR");
        transactionInfo.put("totalPriceLabel", "Importo totale");
        transactionInfo.put("countryCode", "IT");
        transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
        return transactionInfo;
    }

    /**
     * Same shape as the ticket request, but the amount is the single renewal product's price.
     */
    public static JSONObject buildRenewalPaymentRequest(TicketProduct renewalProduct) throws JSONException {
        JSONObject paymentDataRequest = baseRequest();

        JSONArray allowedPaymentMethods = new JSONArray().put(tokenizedCardMethod());
        paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods);

        paymentDataRequest.put(
                "transactionInfo",
                renewalTransactionInfo(renewalProduct));
        paymentDataRequest.put("merchantInfo", merchantInfo());
        paymentDataRequest.put("emailRequired", true);

        return paymentDataRequest;
    }




    /**
     * A new ObjectMapper parses each item. The first parse error stops the loop, but the callback
     * still gets the tickets read so far, possibly an empty list, through onListReceived.
     */
    private static void parseTickets(TransitCallback callback, JSONObject response) {
        List<Object> ticketsList = new LinkedList<>();
        try {
            // A missing availableTickets key throws here, so the callback gets an empty list.
            JSONArray array = response.getJSONArray("availableTickets");
            for (int i = 0 ; i < array.length() ; i++){
                JSONObject ticket = array.getJSONObject(i);
                ObjectMapper mapper = new ObjectMapper();
                AvailableTicket availableTicket = mapper.readValue(ticket.toString(),AvailableTicket.class);
                ticketsList.add(availableTicket);
            }
        } catch (JSONException | JsonParseException | JsonMappingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        callback.onListReceived(ticketsList);
    }

    /**
     * Every network failure maps to the same localized message; the Volley error details are
     * dropped.
     */
    private void onTicketsError(TransitCallback callback, VolleyError e) {
        callback.onError(activity.getString(R.string.impossibile_recuperare_titoli));
    }

    /**
     * For each request that reaches postRequest, exactly one of these two methods is called.
     */
    public abstract static class PurchaseCallback{
        public abstract void onPurchaseSuccess(JSONObject json);
        public abstract void onPurchaseError(String message);
    }

    private static void onPurchaseSuccess(PurchaseCallback callback, JSONObject response){
        callback.onPurchaseSuccess(response);
    }

    private void onPurchaseError(PurchaseCallback callback, VolleyError error) {
        String errorMessage;
        // A server body is read as JSON, and "errore" wins over "message". A JSON body with
        // neither key yields an empty message: for example, {"message":"X"} reports "X". A
        // non-JSON body, or no response at all, yields the localized service-unavailable text.
        if(error.networkResponse != null && error.networkResponse.data != null){
            try {
                String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                JSONObject jsonError = new JSONObject(body);
                errorMessage = "";
                if(jsonError.has("errore"))
                    errorMessage = jsonError.getString("errore");
                else if (jsonError.has("message"))
                    errorMessage = jsonError.getString("message");
                callback.onPurchaseError(errorMessage);
            } catch (JSONException e) {
                errorMessage = activity.getString(R.string.errore_acquisto_servizio_non_disponibile);
                callback.onPurchaseError(errorMessage);
            }
        }
        else{
            errorMessage = activity.getString(R.string.errore_acquisto_servizio_non_disponibile);
            callback.onPurchaseError(errorMessage);
        }

    }

    private void postRequest(String uri, JSONObject payload, PurchaseCallback callback) {
        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.POST,
                uri,
                payload,
                (JSONObject response) -> AcquistoHelper.onPurchaseSuccess(callback, response),
                error -> onPurchaseError(callback, error)
        );
        // A very long timeout and zero retries: Volley never resends a purchase or renewal POST on
        // its own.
        request.setRetryPolicy(new DefaultRetryPolicy(5000000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void postPurchase(JSONObject payload, PurchaseCallback callback) {
        // Shared endpoint for the coupon, card and Google Pay ticket purchases.
        postRequest("https://ticketing.transit.example/ticket/buy", payload, callback);
    }

    private void postRenewal(JSONObject payload, PurchaseCallback callback) {
        // Endpoint for both card and Google Pay renewals.
        postRequest("https://www.transit.example/servizi/app/rinnova_seldalix.php", payload, callback);
    }

    /**
     * Implemented in the native library loaded above; within this class only getMerchantID is
     * called.
     */
    public static native String getKey();

    public static native String getAlias();

    public static native String getMerchantID();

    /**
     * If building the payload throws, nothing is sent and the callback is never called; the same
     * holds for each purchase and renewal method below.
     */
    public void purchaseWithCoupon(String couponCode, String ticketType, int ticketsQuantity, String transactionCode, String userMail, PurchaseCallback callback) {
        try {
            JSONObject payload = buildTicketParams(ticketType, ticketsQuantity, transactionCode, userMail);
            payload.put("coupon", couponCode);
            postPurchase(payload, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void purchaseWithCard(String cardNonce, String ticketType, int ticketsQuantity, String transactionCode, String userMail, PurchaseCallback callback) {
        try {
            JSONObject payload = buildTicketParams(ticketType, ticketsQuantity, transactionCode, userMail);
            payload.put("nonce", cardNonce);
            postPurchase(payload, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Common ticket body; each purchase method adds exactly one payment field: coupon, nonce or
     * googlePayNonce.
     */
    public JSONObject buildTicketParams(String ticketType, int ticketsQuantity, String transactionCode, String userMail) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("transactionCode", transactionCode);
        payload.put("ticketType", ticketType);
        payload.put("ticketAmount", ticketsQuantity);
        payload.put("lang", language);
        payload.put("userMail", userMail);
        payload.put("deviceId", AppUtils.getAndroidId(activity));
        return payload;
    }

    public void fetchAvailableTickets(TransitCallback callback) {
        RequestQueue ticketsQueue = AppUtils.getRequestQueue(activity);
        // The list is requested in the language captured at construction.
        String ticketsURL = "https://ticketing.transit.example/ticket/" + language;
        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                ticketsURL,
                null,
                (JSONObject response) -> AcquistoHelper.parseTickets(callback, response),
                e -> AcquistoHelper.this.onTicketsError(callback, e));
        // Ten-second timeout with Volley's default retries, so this GET, unlike the POSTs, can be
        // repeated automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ticketsQueue.add(request);
    }

    public void renewWithCard(String cardNumber, String nonce, TicketProduct ticketRenewal, String transactionCode, String userMail, PurchaseCallback callback) {
        try {
            JSONObject requestBody = buildRenewalBody(cardNumber, ticketRenewal, transactionCode, userMail);
            requestBody.put("nonce", nonce);
            postRenewal(requestBody, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void purchaseWithGooglePay(String nonce, String ticketType, int ticketsQuantity, String transactionCode, String userMail, PurchaseCallback callback) {
        try {
            JSONObject payload = buildTicketParams(ticketType, ticketsQuantity, transactionCode, userMail);
            payload.put("googlePayNonce", nonce);
            postPurchase(payload, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pan argument fills the same cardNumber field that renewWithCard uses.
     */
    public void renewWithGooglePay(String pan, String nonce, TicketProduct ticketRenewal, String transactionCode, String userMail, PurchaseCallback callback) {
        try {
            JSONObject requestBody = buildRenewalBody(pan, ticketRenewal, transactionCode, userMail);
            requestBody.put("googlePayNonce", nonce);
            postRenewal(requestBody, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads a bitmap from the URL passed to execute, shows it on the given view and stores it
     * in the GlobalVars cache under cacheKey.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;
        private GlobalVars globalVars;
        private String cacheKey;

        public ImageLoadTask(GlobalVars globalVars, String cacheKey, ImageView imageView){
            this.imageView = imageView;
            this.globalVars = globalVars;
            this.cacheKey = cacheKey;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bmp = null;
            // On any exception bmp stays null, and that null is what onPostExecute receives.
            try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(url))) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A recycled list card tagged with another ticket keeps that ticket's image.
            if (imageView.getTag() == null || imageView.getTag().equals(cacheKey))
                imageView.setImageBitmap(result);
            // A null GlobalVars turns off caching; the view is still updated.
            if(globalVars != null)
                globalVars.cacheBitmap(this.cacheKey,result);
        }
    }
}
