package app.norsara.v1;

/**
 * The app's single configuration object.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }
}
