package app.transit;

import java.util.Date;

/**
 * One news entry; id is the number that readnews.php opens it by.
 */
public class NewsItem {
    private final String title, id;
    private final Date date;

    public NewsItem(String title, String id, Date date) {
        this.title = title;
        this.id = id;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }
}
