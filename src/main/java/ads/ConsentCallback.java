package ads;

/**
 * What the game hands to AdManager.InitializeAdsWithConsent. It is handed on to the SDK start and,
 * when ads cannot be requested yet, to the network retry.
 */
public interface ConsentCallback {
}
