/*
 * Immutable record of one login: the RSA public key, AES key and session id that requests need,
 * and the login time. The constructor sets each value once; getters only read them.
 */
package clients.utils;

public class User {

    private final String rsaPublicKey;
    private final String aesKey;
    private final String sessionId;
    private final long loginTime;

    public User(String username, String password, String rsaPublicKey, String aesKey, String sessionId, long loginTime) {
        this.rsaPublicKey = rsaPublicKey;
        this.aesKey = aesKey;
        this.sessionId = sessionId;
        this.loginTime = loginTime;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public String getAesKey() {
        return aesKey;
    }
}
