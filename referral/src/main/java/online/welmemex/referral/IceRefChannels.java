package online.welmemex.referral;

/** Plugin-message channel names used by this plugin. */
public final class IceRefChannels {
    public static final String REFERRAL = "welmemex:referral";

    private IceRefChannels() {}
}
