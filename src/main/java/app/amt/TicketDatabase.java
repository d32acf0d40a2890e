/*
 * Stores issued tickets in a local SQLite table, one row per ticket code, with the ticket type
 * serialized to JSON by Gson. Each public method opens the database through SQLiteOpenHelper, runs
 * one insert, delete or query, and closes it again, so no connection is held between calls.
 * onCreate builds the table the first time the database is opened.
 */
package app.amt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import it.genova.amt.app.models.AvailableTicket;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.transit.IssuedTicket;

public class TicketDatabase extends SQLiteOpenHelper {

    private Context context;

    //region Query
    private static final String CREATE_TABLE_SQL =
            String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s NUMBER, %s NUMBER, %s NUMBER, %s TEXT, %s TEXT)", "TICKETS",
                "TicketCode", "Pax", "IssuedAt", "ValidUntil", "TicketType", "Validation");
    //endregion

    //region Constructors
    public TicketDatabase(Context context) {
        super(context, "AMT_tck.db", null ,1);
        this.context=context;
    }
    //endregion

    //region Private methods
    private IssuedTicket readTicket(Cursor cursor) {
        Gson gson=new Gson();
        // Column 4 holds the JSON written by insertTicket; the Validation column is never read
        // back.
        AvailableTicket ticketType = gson.fromJson(cursor.getString(4), AvailableTicket.class);

        return new IssuedTicket(
                cursor.getString(0),
                cursor.getInt(1),
                cursor.getLong(2),
                cursor.getLong(3),
                ticketType);
    }
    //endregion

    //region Public methods
    public void insertTicket(IssuedTicket ticket) {
        SQLiteDatabase db=getWritableDatabase();

        Gson gson=new Gson();
        ContentValues values=new ContentValues();
        values.put("TicketCode", ticket.getTicketCode());
        values.put("Pax", ticket.getPax());
        values.put("IssuedAt", ticket.getIssuedAt());
        values.put("ValidUntil", ticket.getValidUntil());
        values.put("TicketType", gson.toJson(ticket.getTicket()));
        values.put("Validation", "ABCDE");
        // TicketCode is the primary key, so inserting an existing code fails and leaves the stored
        // row unchanged.
        db.insert("TICKETS", null, values);

        db.close();
    }

    public boolean deleteExpiredTickets() {
        SQLiteDatabase db=getWritableDatabase();
        // ValidUntil is compared with the current time in whole seconds; 1,700,000,000,500 ms
        // becomes 1,700,000,000, and rows strictly below that are removed. Returns true only if at
        // least one row was deleted.
        int rows = db.delete("TICKETS", "ValidUntil<" + (new Date().getTime()/1000), null);
        boolean result = (rows>0);
        db.close();

        return result;
    }

    public boolean deleteTicket(String ticketCode) {
        SQLiteDatabase db=getWritableDatabase();
        int rows=db.delete("TICKETS", "TicketCode=?", new String[]{ticketCode});
        boolean result = (rows>0);
        db.close();

        return result;
    }

    public List<IssuedTicket> getAllTickets() {
        List<IssuedTicket> tickets=new LinkedList<>();
        SQLiteDatabase db=getReadableDatabase();

        // Latest expiry first.
        String sql=String.format("SELECT * FROM %s ORDER BY %s DESC", "TICKETS", "ValidUntil");
        Cursor cursor=db.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            tickets.add(readTicket(cursor));
        }

        cursor.close();
        db.close();
        return tickets;
    }

    public boolean hasTickets() {
        boolean result=false;
        SQLiteDatabase db=getReadableDatabase();
        String sql=String.format("SELECT count(*) FROM %s", "TICKETS");
        Cursor cursor=db.rawQuery(sql, null);
        // count(*) always yields one row, so moveToFirst succeeds even on an empty table.
        cursor.moveToFirst();
        result=(cursor.getInt(0)>0);
        cursor.close();
        db.close();
        return result;
    }
    //endregion

    //region Overrides
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    //endregion
}
