/*
 * Keeps the merchant settings in static fields, so every payment in the process reads one shared
 * set through the static getters once the setters have stored it. Nothing checks the values, and a
 * getter called before its setter returns null.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * The merchant's settings for every payment: licence, merchant code (FUC), terminal, currency,
 * environment ("3" test, "2" production) and language ("1" Spanish, "2" English).
 */
public class TPVVConfiguration {

    // Setting: where the payment gateway is
    public static String server = "http://127.0.0.1:8091/tpvv/";

    /**
     * Written only through setLicense. It and the five settings below it each pair a static setter
     * with a getter, and a later call to a setter overwrites the earlier value for every reader.
     */
    private static String license;
    private static String fuc;
    private static String terminal;
    private static String currency;
    private static String environment;
    private static String language;
    private static String progressBarColor;
    private static UIDirectPaymentConfig uiDirectPaymentConfig;

    public static void setLicense(String value) {
        license = value;
    }

    public static void setFuc(String value) {
        fuc = value;
    }

    public static void setTerminal(String value) {
        terminal = value;
    }

    public static void setCurrency(String value) {
        currency = value;
    }

    public static void setEnvironment(String value) {
        environment = value;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public static String getLicense() {
        return license;
    }

    public static String getFuc() {
        return fuc;
    }

    public static String getTerminal() {
        return terminal;
    }

    public static String getCurrency() {
        return currency;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getProgressBarColor() {
        return progressBarColor;
    }

    public static UIDirectPaymentConfig getUiDirectPaymentConfig() {
        return uiDirectPaymentConfig;
    }
}
