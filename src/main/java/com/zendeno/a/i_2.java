package com.zendeno.a;

import com.welneria.framework.e.v;

/**
 * The licence: key, name and company as they were entered. This build holds no key algorithm, so
 * it verifies no key: the check refuses every one.
 */
public class i_2 {
    public static final int NO_KEY = 1;
    public static final int KEY_NOT_VALID = 2;

    /**
     * Package-private so g_2 reads them directly when saving; all start empty.
     */
    String key = "";
    String name = "";
    String company = "";

    public void c(String key) {
        this.key = key;
    }

    public void a(String name) {
        this.name = name;
    }

    public void b(String company) {
        this.company = company;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Checks the key (the entered one if null): -1 if it is valid, else the error code, whose message
     * goes to out (if not null) and, if log, to System.err.
     */
    public int a(String key, v out, boolean log) {
        // A null key checks the stored one; after trimming, a blank key counts as none.
        String checked = (key != null ? key : this.key).trim();
        // Only NO_KEY or KEY_NOT_VALID can result here.
        int code = checked.isEmpty() ? NO_KEY : KEY_NOT_VALID;
        String message = code == NO_KEY ? "No licence key has been entered." : "The licence key " + checked + " is not valid.";
        if (out != null)
            out.a(code, message);
        if (log)
            System.err.println(message);
        return code;
    }
}
