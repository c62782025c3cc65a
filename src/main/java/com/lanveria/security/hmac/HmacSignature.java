/*
 * Builds an HMAC signature over a text made by filling a configurable pattern with the values in a
 * Tote. The constructor loads a configuration file that can replace the pattern, secret, algorithm
 * and time format, and can add headers. Fluent setters then adjust those values. generate fills
 * the pattern and applies the forced case, and sign computes a Base64 HMAC of that text. The time
 * format is shared by every instance through a static field.
 */
package com.lanveria.security.hmac;

import com.lanveria.Tote;
import com.lanveria.config.LoadConfig;
import com.lanveria.utils.ToteUtils;
import com.lanveria.utils.fill.FillException;
import com.lanveria.utils.fill.FillString;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HmacSignature {
    /**
     * Passed to both SecretKeySpec and Mac.getInstance in sign, so a name the JCA does not know
     * fails there with NoSuchAlgorithmException.
     */
    private String algorithm = "HmacSHA1";
    private Tote data;
    private HMACCase hmacCase = HMACCase.NONE;
    private String pattern = "Are you the gatekeeper?";
    /**
     * sign() refuses to run while this is null; loadConfig replaces it with application.secret or
     * its fallback.
     */
    private String secret = null;
    private String stringToSign = "";
    private String scheme = "CR";
    private String key = "changeme";
    /**
     * Only extractHeaders adds entries here and nothing clears them, so reloading the
     * configuration merges new headers over the old ones.
     */
    private Map<String, String> headers = new ConcurrentHashMap<>();
    private Tote config;
    /**
     * Static, so loadConfig on any instance changes the format used by every toDataTimeString
     * call.
     */
    public static String timeFormat = "yyyy-MM-dd HH:mm:ss 'GMT'";
    /**
     * Field initializers run before the constructor body, so this name is already set when the
     * constructor calls loadConfig.
     */
    private String hmacConfiguration = ToteUtils.getProperty("app.conf", "application.conf");

    public Tote getConfig() {
        // Creates an empty Tote only when no configuration has been assigned.
        if (config == null)
            config = new Tote();
        return config;
    }

    public String getHmacConfiguration() {
        return hmacConfiguration;
    }

    public void setHmacConfiguration(String hmacConfiguration) {
        this.hmacConfiguration = hmacConfiguration;
        // Reloading overwrites pattern, secret and algorithm, so values set earlier with the
        // fluent setters are lost unless set again after this call.
        loadConfig();
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public enum HMACCase {
        LOWERCASE, UPPERCASE, NONE
    }

    public HmacSignature(Tote data) {
        this.data = data;
        loadConfig();
    }

    protected void loadConfig() {
        // Each get below falls back to the current field value, so a missing key keeps the default
        // or the previously loaded value.
        config = new LoadConfig().config(hmacConfiguration).load();
        pattern(config.get("application.pattern", pattern, String.class));
        secret(config.get("application.secret", "_null:", String.class));
        algorithm(config.get("application.algorithm", algorithm, String.class));
        timeFormat = config.get("application.timeFormat", timeFormat, String.class);
        // A missing setting yields an empty string, which extractHeaders ignores.
        extractHeaders(config.get("application.headers", "", String.class));

    }

    // Parses newline-separated "name::value" entries into the headers map.
    protected void extractHeaders(String headers) {
        if (!headers.isEmpty()) {
            String[] h = headers.split("\n");
            if (h.length > 0) {
                for (final String header : h) {
                    if (!header.isEmpty()) {
                        // For example, "X-Date::now" stores X-Date -> now, while "a::b::c" or a
                        // line without "::" is skipped. A repeated name overwrites the earlier
                        // value.
                        String[] hs = header.split("::");
                        if (hs.length == 2)
                            this.headers.put(hs[0], hs[1]);
                    }
                }
            }
        }
    }

    public static HmacSignature build(Tote data) {
        return new HmacSignature(data);
    }

    public HmacSignature pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public HmacSignature forceCase(HMACCase hmacCase) {
        this.hmacCase = hmacCase;
        return this;
    }

    public HmacSignature secret(String secret) {
        this.secret = secret;
        return this;
    }

    public HmacSignature algorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /**
     * The case is forced after data is filled into the pattern, so substituted values are cased
     * too. If filling fails, an IllegalArgumentException is thrown and nothing is signed.
     */
    public HmacSignature generate() {
        try {
            stringToSign = new FillString(pattern).with(data);
        } catch (FillException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // With UPPERCASE, a filled text "get /a" becomes "GET /A" before signing, so both sides
        // must force the same case.
        switch (hmacCase) {
            case LOWERCASE:
                stringToSign = stringToSign.toLowerCase();
                break;
            case UPPERCASE:
                stringToSign = stringToSign.toUpperCase();
                break;
            default:
                break;
        }
        return this;
    }

    public String getStringToSign() {
        return stringToSign;
    }

    public String sign() throws NoSuchAlgorithmException, InvalidKeyException {
        if (secret == null)
            throw new InvalidKeyException("The secret must be set in: " + hmacConfiguration);
        // generate runs first, so the signature always reflects the current pattern, data and
        // case.
        return generate().sign(secret);
    }

    /**
     * This signs stringToSign as it stands without calling generate, so call generate first.
     */
    public String sign(String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        // The secret's UTF-8 bytes are the raw key, and the same algorithm name must serve for
        // both key and Mac.
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
        // HmacSHA1 gives 20 bytes, which encode to 28 Base64 characters.
        return Base64.encodeBase64String(rawHmac);
    }

    public static String toDataTimeString(final DateTime time) {
        // The zone is fixed to GMT, so the same instant gives the same text whatever zone the
        // given DateTime carries.
        DateTimeFormatter format = DateTimeFormat.forPattern(timeFormat)
                .withZone(DateTimeZone.forID("GMT"));
        return time.toString(format);
    }
}
