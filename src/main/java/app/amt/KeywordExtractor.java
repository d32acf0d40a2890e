/*
 * Collects the distinct lowercase words of a list of texts, minus a fixed stop-word list, using a
 * HashMap as a set.
 */
package app.amt;

import java.util.ArrayList;
import java.util.HashMap;

public class KeywordExtractor {
    /*
    Estrae parole-chiave da un elenco di testi, escludendo le parole comuni
     */

    private static String[] STOP_WORDS={"linea", "linee", "fermate", "fermata", "e", "che", "trova", "del", "la", "a", "via", "piazza", "corso", "viale", "piazzale", "strada"};

    /**
     * Kept between calls, so later extractKeywords calls also return words from earlier ones.
     */
    private HashMap<String, Integer> keywords = new HashMap<>();

    private void removeStopWords()
    {
        for (String stopWord : STOP_WORDS) {
            keywords.remove(stopWord);
        }
    }

    public ArrayList<String> extractKeywords(ArrayList<String> indirizzi)
    {
        for (String indirizzo: indirizzi) {
            String[] parole=indirizzo.split(" ");

            for (String parola : parole)
            {
                keywords.put(parola.toLowerCase(), 1);
            }
        }

        removeStopWords();
        // Order follows the HashMap, not the input.
        return new ArrayList<String>(keywords.keySet());
    }
}
