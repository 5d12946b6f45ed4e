package online.welmemex.referral.velocity;

public final class IceRefChannels {

    private IceRefChannels() {}

    /** proxy -> game server : forwarded referral event */
    public static final String REFERRAL = "welmemex:referral";
}
