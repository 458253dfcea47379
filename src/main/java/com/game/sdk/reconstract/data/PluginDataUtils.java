package com.game.sdk.reconstract.data;

/**
 * Data the game hands to the SDK.
 */
public class PluginDataUtils {

    private static PluginDataUtils instance;

    /** The red theme */
    private boolean wsyRed;

    /**
     * Created once, on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized PluginDataUtils getInstance() {
        if (instance == null) {
            instance = new PluginDataUtils();
        }
        return instance;
    }

    /**
     * False until the game sets it.
     */
    public boolean isWsyRed() {
        return wsyRed;
    }

    public void setWsyRed(boolean wsyRed) {
        this.wsyRed = wsyRed;
    }
}
