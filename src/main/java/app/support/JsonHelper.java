package app.support;

import com.google.gson.Gson;

/**
 * One shared Gson with default settings (NaN and infinities are refused).
 */
public class JsonHelper {

    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }
}
