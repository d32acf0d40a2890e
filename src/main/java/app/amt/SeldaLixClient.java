/*
 * Talks to the card service to register, verify, deregister and renewal-check a card, and keeps at
 * most one card in a local SQLite table. Each public request method checks or packs its inputs
 * into a JSON body, queues a POST on the shared Volley queue and returns at once. The outcome
 * arrives later through a SeldaLixCallback or TransitCallback. The private handle methods turn
 * JSON replies into CardData or TicketProduct objects and map HTTP status codes to callback
 * methods. The inner CardDatabase backs saveCard, getStoredCard and deleteStoredCard.
 */
package app.amt;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.genova.amt.app.R;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transit.CardData;
import app.transit.TicketProduct;

public class SeldaLixClient {

  private Context context;
  /**
   * Each CardDatabase method opens its own connection and closes it before returning.
   */
  private CardDatabase database;

  public SeldaLixClient(Context context) {
    this.context = context;
    this.database = new CardDatabase(context);
  }

  /**
   * A null message falls back to a generic string resource. The context must be able to host a
   * window, such as an Activity, for show() to succeed.
   */
  public static void showErrorDialog(Context context, String errorMessage) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.errore);

    if (errorMessage != null) {
      builder.setMessage(errorMessage);
    } else {
      builder.setMessage(context.getString(R.string.errore_riprovare));
    }
    builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) ->
        dismissDialog(dialog, which));

    builder.show();
  }

  /**
   * True only for exactly 16 letters or digits: 15 characters, or 16 with a space, fail.
   * isAlphanumeric uses Character.isLetterOrDigit, so accented letters count too.
   */
  private static boolean isValidFiscalCode(String fiscalCode) {
    if (fiscalCode == null) {
      return false;
    }

    return fiscalCode.length() == 16 &&
        StringUtils.isAlphanumeric(fiscalCode);
  }

  /**
   * Requires exactly 7 digits: "1234567" passes, while "123456" and "12345a7" fail. isNumeric
   * accepts any Unicode digit, not only ASCII 0-9.
   */
  public static boolean isValidCodSm(String codSm) {
    if (codSm == null) {
      return false;
    }

    return codSm.length() == 7 &&
        StringUtils.isNumeric(codSm);
  }

  private static boolean isValidSubscriptionInput(String codSm,
                                                  String codSn,
                                                  String fiscalCode) {
    return  isValidCodSm(codSm)                 &&
            isValidSubscriptionCode(codSn)      &&
            isValidFiscalCode(fiscalCode);
  }

  private static boolean isValidPersonInput(String codSm,
                                            String name,
                                            String surname,
                                            String fiscalCode) {
    return  isValidCodSm(codSm)           &&
            isValidText(name)             &&
            isValidText(surname)          &&
            isValidFiscalCode(fiscalCode);
  }

  /**
   * Rejects null, empty text and text holding any of the listed punctuation characters. Letters,
   * spaces, hyphens and apostrophes pass. For example "de la" passes, while "a.b" and "x@y" fail.
   */
  private static boolean isValidText(String text) {
    if (text == null) {
      return false;
    }

    return !text.isEmpty() &&
        !text.matches(".*[\",;.:_@#*£$%&()=?^].*");
  }

  /**
   * True only for exactly 14 letters or digits; a hyphen anywhere fails.
   */
  public static boolean isValidSubscriptionCode(String codSn) {
    if (codSn == null) {
      return false;
    }

    return codSn.length() == 14 &&
        StringUtils.isAlphanumeric(codSn);
  }


  /**
   * Fills only the two fields this reply carries. If either key is absent, getString throws and
   * onError fires instead of onCardReceived.
   */
  private void handleSmCheck(SeldaLixCallback callback,
                             JSONObject response) {
    CardData card = new CardData();

    try {
      card.subscriptionType = response.getString("abbonamento");
      card.validity = response.getString("validita");
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    callback.onCardReceived(card);
  }

  /**
   * A 400 status gives the not-valid message. Any other status, or an error without a network
   * response, gives the generic validation message.
   */
  private void handleSmCheckError(SeldaLixCallback callback, VolleyError error) {
    if (error != null) {
      if (error.networkResponse != null
          && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
        callback.onError(context.getString(R.string.seldalix_not_valid));
      } else {
        callback.onError(context.getString(R.string.seldalix_validation_error));
      }
    }
  }

  /**
   * All seven keys are required; if one is missing, getString throws and the caller gets onError
   * with no card. A parsed reply with an empty photo is also an error, so onCardReceived only
   * receives cards with a non-empty picture.
   */
  private void handleRegistrationResponse(SeldaLixCallback callback, JSONObject response) {
    CardData card = new CardData();

    try {
      card.subscriptionType = response.getString("abbonamento");
      card.validity = response.getString("validita");
      card.cardExpiry = response.getString("scadenza");
      card.lastName = response.getString("cognome");
      card.firstName = response.getString("nome");
      card.cardNumber = response.getString("codSm");
      card.picture = response.getString("foto");
      // Stamped with the device clock, not taken from the reply; insertCard stores it as epoch
      // milliseconds.
      card.registrationDate = new Date();

      // Only the start key is tested, so when it is present the end key must be too, or the
      // JSONException path reports an error. Start A and end B give "Prossimo rinnovo: dal A al
      // B".
      if (response.has("prossimoInizio")) {
        card.nextRenewal = "Prossimo rinnovo: dal " +
            response.getString("prossimoInizio") +
            " al " +
            response.getString("prossimoFine");
      }

    } catch (JSONException e) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    if (card.picture.isEmpty()) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    callback.onCardReceived(card);
  }

  /**
   * 409 maps to onConflict and 404 to the not-valid message. Any other status, and failures with
   * no network response such as timeouts, give the validation message.
   */
  private void handleRegistrationError(SeldaLixCallback callback, VolleyError error) {
    if (error != null && error.networkResponse != null) {
      switch (error.networkResponse.statusCode) {
        case HttpURLConnection.HTTP_CONFLICT:
          callback.onConflict();
          break;

        case HttpURLConnection.HTTP_NOT_FOUND:
          callback.onError(context.getString(R.string.seldalix_not_valid));
          break;

        default:
          callback.onError(context.getString(R.string.seldalix_validation_error));
      }
    } else {
      callback.onError(context.getString(R.string.seldalix_validation_error));
    }
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * The body is ignored, but JsonObjectRequest still has to parse it as a JSON object. A body that
   * fails to parse reaches handleDeregisterError as a ParseError without a network response, so it
   * gets the generic message.
   */
  private static void onDeregisterSuccess(SeldaLixCallback callback, JSONObject ignoredResponse) {
    callback.onDeregistered();
  }

  private void handleDeregisterError(SeldaLixCallback callback, VolleyError error) {
    if (error != null && error.networkResponse != null) {
      if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
        callback.onNotFound();
      } else {
        callback.onError(context.getString(R.string.impossibile_eliminare_seldalix));
      }
    } else {
      callback.onError(context.getString(R.string.impossibile_eliminare_seldalix));
    }
  }

  /**
   * Reads the keys of handleRegistrationResponse except the photo, leaving picture null. The
   * renewal line is built only when prossimoInizio is present and non-empty; then prossimoFine
   * must also exist, or the whole reply becomes an error.
   */
  private void handleVerifySuccess(SeldaLixCallback callback, JSONObject response) {
    CardData card = new CardData();

    try {
      card.subscriptionType = response.getString("abbonamento");
      card.validity = response.getString("validita");
      card.cardExpiry = response.getString("scadenza");
      card.lastName = response.getString("cognome");
      card.firstName = response.getString("nome");
      card.cardNumber = response.getString("codSm");
      card.picture = null;

      if (response.has("prossimoInizio") && !response.getString("prossimoInizio").isEmpty()) {
        card.nextRenewal = "Prossimo rinnovo: dal " +
            response.getString("prossimoInizio") +
            " al " +
            response.getString("prossimoFine");
      }

    } catch (JSONException e) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    // The success event is logged before the callback, and only when a Context is present.
    if (context != null) {
      AnalyticsLogger logger = new AnalyticsLogger(context);
      logger.logSeldaLix("verify_OK");
    }
    callback.onCardVerified(card);
  }

  /**
   * Failures with a network response are logged once, before the status is mapped: 404 goes to
   * onNotFound and any other status to an error message. Failures without a response, such as
   * timeouts, are not logged.
   */
  private void handleVerifyError(SeldaLixCallback callback, VolleyError error) {
    if (error != null && error.networkResponse != null) {
      if (context != null) {
        AnalyticsLogger logger = new AnalyticsLogger(context);
        logger.logSeldaLix("verify_FAIL");
      }

      if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
        callback.onNotFound();
      } else {
        if (context != null) {
          callback.onError(context.getString(R.string.seldalix_validation_error));
        } else {
          callback.onError("");
        }
      }
    } else {
      callback.onError(context.getString(R.string.seldalix_validation_error));
    }
  }

  /**
   * 404 and 405 each get their own message. Other statuses, and failures with no response such as
   * a missing connection, share a third.
   */
  private void handleRenewalCheckError(TransitCallback callback, VolleyError error) {
    if (error != null && error.networkResponse != null) {
      if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
        callback.onError(context.getString(R.string.seldalix_non_trovata));
      } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_METHOD) {
        callback.onError(context.getString(R.string.seldalix_non_rinnovabile));
      } else {
        callback.onError(context.getString(R.string.errore_rinnovo_no_internet));
      }
    } else {
      callback.onError(context.getString(R.string.errore_rinnovo_no_internet));
    }
  }

  /**
   * Builds one TicketProduct per element of the rinnovi array, in order. A missing array, or any
   * element lacking a key, aborts with onError, so no partial list is delivered; an empty array
   * yields an empty list through onListReceived.
   */
  private void handleRenewalCheckResponse(TransitCallback callback, JSONObject response) {
    List<Object> products = new LinkedList<>();

    try {
      JSONArray productsJSON = response.getJSONArray("rinnovi");
      for (int i = 0; i != productsJSON.length(); i++) {
        JSONObject productJSON = productsJSON.getJSONObject(i);

        TicketProduct product = new TicketProduct();
        product.setProductNumber(productJSON.getInt("prodotto"));
        product.setCode(productJSON.getString("tipo"));
        product.setDescription(productJSON.getString("desc"));
        // getInt accepts a number or numeric text; anything else throws and the whole list fails.
        product.setPriceCents(productJSON.getInt("prezzo"));
        products.add(product);
      }
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    callback.onListReceived(products);
  }

  // Removes the stored card data
  public boolean deleteStoredCard() {
    return database.deleteAllCards();
  }

  /**
   * Sends only the card code, with no local format check. Success gives onCardReceived with just
   * the subscription type and validity filled.
   */
  public void checkSmCode(String codSm, SeldaLixCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    JSONObject request = new JSONObject();

    try {
      request.put("codSm", codSm);
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.errore_seldalix_registration));
      return;
    }

    Request<JSONObject> seldaLixRequest = new JsonObjectRequest(
        Request.Method.POST,
        "https://www.transit-operator.example/servizi/controlla-sm-app.php",
        request,
        (JSONObject response) -> handleSmCheck(callback, response),
        (VolleyError error) -> handleSmCheckError(callback, error)
    );

    // This is a 5 s timeout with one retry. Volley grows the timeout by timeout × multiplier, so
    // the retry waits 10 s and the error callback fires after about 15 s at most.
    seldaLixRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        1,
        1.0F));

    queue.add(seldaLixRequest);
  }

  /**
   * Returns true once queued, and false only if the body cannot be built; the server outcome comes
   * later through onDeregistered, onNotFound or onError. JSONObject.put drops a key whose value is
   * null, so null card fields are simply absent from the body.
   */
  public boolean deregisterCard(CardData card, SeldaLixCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    JSONObject request = new JSONObject();

    try {
      request.put("codSm", card.cardNumber);
      request.put("cognome", card.lastName);
      request.put("nome", card.firstName);
      request.put("cf", card.fiscalCode);
      // deviceid accompanies the registration, verify, deregister and renewal requests, but not
      // checkSmCode.
      request.put("deviceid", AppUtils.getAndroidId(context));
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.seldalix_validation_error));
      return false;
    }

    Request<JSONObject> seldaLixDeregisterRequest = new JsonObjectRequest(
        Request.Method.POST,
        "https://www.transit-operator.example/servizi/app/deregistra_seldalix.php",
        request,
        (JSONObject response) -> onDeregisterSuccess(callback, response),
        (VolleyError error) -> handleDeregisterError(callback, error)
    );

    // Same 5 s, one-retry policy as checkSmCode; verifyRegistration and checkRenewal use it too.
    seldaLixDeregisterRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        1,
        1.0F));

    queue.add(seldaLixDeregisterRequest);
    return true;
  }

  /**
   * Same fields as deregisterCard minus the fiscal code. Success yields onCardVerified with a card
   * that has no picture, and 404 yields onNotFound.
   */
  public boolean verifyRegistration(CardData card, SeldaLixCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    JSONObject request = new JSONObject();

    try {
      request.put("codSm", card.cardNumber);
      request.put("cognome", card.lastName);
      request.put("nome", card.firstName);
      request.put("deviceid", AppUtils.getAndroidId(context));
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.seldalix_validation_error));
      return false;
    }

    Request<JSONObject> seldaLixVerifyRequest = new JsonObjectRequest(
        Request.Method.POST,
        "https://www.transit-operator.example/servizi/app/verifica_registrazione_seldalix.php",
        request,
        (JSONObject response) -> handleVerifySuccess(callback, response),
        (VolleyError error) -> handleVerifyError(callback, error)
    );

    seldaLixVerifyRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        1,
        1.0F));

    queue.add(seldaLixVerifyRequest);
    return true;
  }

  /**
   * Same body shape as verifyRegistration, but results go to a TransitCallback: either a list of
   * TicketProduct through onListReceived, or an error message.
   */
  public boolean checkRenewal(CardData card, TransitCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    JSONObject request = new JSONObject();

    try {
      // This endpoint takes the card code under "seldalix" rather than "codSm".
      request.put("seldalix", card.cardNumber);
      request.put("cognome", card.lastName);
      request.put("nome", card.firstName);
      request.put("deviceid", AppUtils.getAndroidId(context));
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.seldalix_validation_error));
      return false;
    }

    Request<JSONObject> renewalCheckRequest = new JsonObjectRequest(
        Request.Method.POST,
        "https://www.transit-operator.example/servizi/app/controlla-rinnovo-app.php",
        request,
        (JSONObject response) -> handleRenewalCheckResponse(callback, response),
        (VolleyError error) -> handleRenewalCheckError(callback, error)
    );

    renewalCheckRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        1,
        1.0F));

    queue.add(renewalCheckRequest);
    return true;
  }

  private class CardDatabase extends SQLiteOpenHelper {

    /**
     * Ten columns, with the card number as primary key. RegDate is declared NUMBER, which SQLite
     * gives numeric affinity, and holds epoch milliseconds; V is written by insertCard but not
     * read back.
     */
    private final String createTableSql = String.format(
        "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s " +
            "TEXT, %s NUMBER, %s TEXT, %s TEXT)",
        CardDatabase.CARD_TABLE,
        CardDatabase.CARD_SN, CardDatabase.CARD_NAME, CardDatabase.CARD_SURNAME,
        CardDatabase.CARD_CF, CardDatabase.CARD_TYPE, CardDatabase.CARD_VAL,
        CardDatabase.CARD_EXP, CardDatabase.CARD_REG_DATE, CardDatabase.CARD_PIC,
        CardDatabase.CARD_V);

    private Context context;

    public CardDatabase(Context context) {
      // onCreate runs only when this file does not exist yet, and the version stays 1, so changing
      // the schema or the column constants does not alter a file already on a device.
      super(context, "AMT_cp.db", null, 1);
      this.context = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.i("DatabaseHelper", "Creation of the database");
      db.execSQL(createTableSql);
    }
    /**
     * Reads by position, relying on SELECT * returning columns in createTableSql order, from 0 for
     * the card number to 8 for the picture. nextRenewal is not stored, so it is not restored on a
     * loaded card.
     */
    private CardData readCard(final Cursor cursor) {
      CardData card = new CardData();

      card.cardNumber = cursor.getString(0);  // CARD_SN
      card.firstName = cursor.getString(1);  // CARD_NAME
      card.lastName = cursor.getString(2);  // CARD_SURNAME
      card.fiscalCode = cursor.getString(3);  // CARD_CF
      card.subscriptionType = cursor.getString(4);  // CARD_TYPE
      card.validity = cursor.getString(5);  // CARD_VAL
      card.cardExpiry = cursor.getString(6);  // CARD_EXP
      card.registrationDate = new Date(cursor.getLong(7));  // REGISTRATION DATE
      card.picture = cursor.getString(8);  // CARD_PIC

      return card;
    }

    /**
     * Returns true whenever it completes; database failures surface as exceptions instead.
     */
    public boolean deleteAllCards() {
      SQLiteDatabase database = getWritableDatabase();
      database.execSQL(String.format("DELETE FROM %s", CARD_TABLE));
      database.close();
      return true;
    }

    /**
     * Returns the first row, or null on an empty table. A failed query closes the database and is
     * rethrown as a plain Exception with a localized message.
     */
    public CardData loadCard() throws Exception {
      SQLiteDatabase database = getReadableDatabase();
      String query = String.format("SELECT * FROM %s",
          CARD_TABLE);

      Cursor cursor;
      try {
        cursor = database.rawQuery(query, null);
      } catch (SQLiteException e) {
        database.close();
        throw new Exception(context.getString(R.string.database_error));
      }

      CardData card = cursor.moveToNext() ? readCard(cursor) : null;
      cursor.close();
      database.close();
      return card;
    }

    /**
     * Replaces the stored card: deleteAllCards runs first, so after each call the table holds at
     * most one row.
     */
    public boolean insertCard(CardData card) {
      deleteAllCards();

      SQLiteDatabase database = getWritableDatabase();
      ContentValues values =  new ContentValues();

      values.put(CardDatabase.CARD_SN, card.cardNumber);
      values.put(CardDatabase.CARD_NAME, card.firstName);
      values.put(CardDatabase.CARD_SURNAME, card.lastName);
      values.put(CardDatabase.CARD_CF, card.fiscalCode);
      values.put(CardDatabase.CARD_TYPE, card.subscriptionType);
      values.put(CardDatabase.CARD_VAL, card.validity);
      values.put(CardDatabase.CARD_EXP, card.cardExpiry);
      // registrationDate must be non-null, or getTime throws after the delete has already emptied
      // the table.
      values.put(CardDatabase.CARD_REG_DATE, card.registrationDate.getTime());
      values.put(CardDatabase.CARD_PIC, card.picture);
      values.put(CardDatabase.CARD_V, "OPERATOR");

      database.insert(CardDatabase.CARD_TABLE, null, values);
      database.close();
      return true;
    }

    /**
     * These names also serve as ContentValues keys in insertCard, while readCard uses column
     * indexes, so the order in createTableSql must stay in step with readCard.
     */
    private static final String CARD_TABLE = "CARD";
    private static final String CARD_SN = "N";
    private static final String CARD_NAME = "Name";
    private static final String CARD_SURNAME = "Surname";
    private static final String CARD_CF = "CF";
    private static final String CARD_TYPE = "Type";
    private static final String CARD_VAL = "Val";
    private static final String CARD_EXP = "Exp";
    private static final String CARD_REG_DATE = "RegDate";
    private static final String CARD_PIC = "Pic";
    private static final String CARD_V = "V";
  }

  private void sendRegistration(JSONObject data, SeldaLixCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    Request<JSONObject> registrationRequest = new JsonObjectRequest(
        Request.Method.POST,
        "https://www.transit-operator.example/servizi/app/registra_seldalix.php",
        data,
        (JSONObject response) -> handleRegistrationResponse(callback, response),
        (VolleyError error) -> handleRegistrationError(callback, error)
    );

    // A timeout of 0 reaches HttpURLConnection as no timeout, and with -1 retries
    // DefaultRetryPolicy allows no second attempt. Each registration is therefore posted once and
    // waits until the server answers or the connection fails.
    registrationRequest.setRetryPolicy(new DefaultRetryPolicy(
        0,
        -1,
        1.0F));


    queue.add(registrationRequest);
  }

  /**
   * Returns null both when no card is stored and when the read fails, so callers cannot tell the
   * two apart.
   */
  public CardData getStoredCard() {
    try {
      return database.loadCard();
    } catch (Exception e) {
      return null;
    }
  }

  public boolean saveCard(CardData card) {
    return database.insertCard(card);
  }

  /**
   * Returns false with no callback when any field fails validation. Otherwise it returns true once
   * queued, and the outcome comes later through onCardReceived, onConflict or onError.
   */
  public boolean registerCard(String codSm, String name, String surname, String cf,
                              boolean forceUpdate, SeldaLixCallback callback) {
    if (!isValidPersonInput(codSm, name, surname, cf)) {
      return false;
    }

    JSONObject registrationData = new JSONObject();

    try {
      registrationData.put("codSm", codSm);
      registrationData.put("cognome", surname);
      registrationData.put("nome", name);
      registrationData.put("cf", cf);
      registrationData.put("deviceid", AppUtils.getAndroidId(context));
      registrationData.put("force_update", forceUpdate);

      sendRegistration(registrationData, callback);
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.seldalix_validation_error));
      return false;
    }

    return true;
  }

  /**
   * Variant of registerCard in which the 14-character codSn replaces the two name fields, with the
   * same return and callback rules.
   */
  public boolean registerSubscription(String codSm, String codSn, String cf,
                                      boolean forceUpdate, SeldaLixCallback callback) {
    if (!isValidSubscriptionInput(codSm, codSn, cf)) {
      return false;
    }

    JSONObject registrationData = new JSONObject();

    try {
      registrationData.put("codSm", codSm);
      registrationData.put("codSn", codSn);
      registrationData.put("cf", cf);
      registrationData.put("deviceid", AppUtils.getAndroidId(context));
      registrationData.put("force_update", forceUpdate);

      sendRegistration(registrationData, callback);
    } catch (JSONException e) {
      callback.onError(context.getString(R.string.seldalix_validation_error));
      return false;
    }

    return true;
  }
}
