/*
 * Tests HmacSignature from the outside: build takes a Tote and loads the configuration, generate
 * fills the pattern into a string to sign, and sign computes an HMAC, Base64 encoded, with the
 * configured or a given secret and algorithm. Some tests switch the configuration file or a system
 * property partway through, so each one builds its own signer from a fresh request().
 */
package com.lanveria.security.hmac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanveria.Tote;
import com.lanveria.config.LoadConfig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

// Expected signatures come from: printf '...' | openssl dgst -sha256 -hmac KEY -binary | base64
public class HmacSignatureTest {

    /**
     * Returns new data on each call, since tests remove or overwrite entries; date is already in
     * the rendered form that the time test expects.
     */
    private static Tote request() {
        Tote data = new Tote();
        data.put("method", "GET");
        data.put("path", "/orders");
        data.put("date", "20261217T203000Z");
        return data;
    }

    @Test
    public void buildLoadsTheConfiguration() {
        HmacSignature signer = HmacSignature.build(request());
        assertEquals("HmacSHA256", signer.getConfig().get("application.algorithm", null, String.class));
    }

    @Test
    public void generateFillsThePatternAndForcesTheCase() {
        HmacSignature signer = new HmacSignature(request());
        assertEquals("GET\n/orders\n20261217T203000Z", signer.generate().getStringToSign());
        // forceCase changes the whole string, including the T and Z of the date, and the later
        // LOWERCASE call replaces UPPERCASE on the same signer.
        assertEquals("GET\n/ORDERS\n20261217T203000Z",
                signer.forceCase(HmacSignature.HMACCase.UPPERCASE).generate().getStringToSign());
        assertEquals("get\n/orders\n20261217t203000z",
                signer.forceCase(HmacSignature.HMACCase.LOWERCASE).generate().getStringToSign());
    }

    @Test(expected = IllegalArgumentException.class)
    public void failedFillIsNotSigned() throws Exception {
        // Without date the fill cannot complete, and the test expects sign to report this as
        // IllegalArgumentException rather than return a signature.
        Tote data = request();
        data.remove("date");
        HmacSignature.build(data).sign();
    }

    @Test
    public void signsWithTheConfiguredSecret() throws Exception {
        assertEquals("ugIM6LN77nr6NA1IEiWw0kiDAT6vuiDRTXrqUt9nJw4=", HmacSignature.build(request()).sign());
    }

    @Test
    public void signsNonAsciiDataAsUtf8() throws Exception {
        Tote data = request();
        // The expected value assumes the é is hashed as its UTF-8 bytes.
        data.put("path", "/caf\u00e9");
        data.put("date", "x");
        assertEquals("dmA+va4odthwWos/Lz9OUBNoJKqBGPC/itBjHYUMgx4=", HmacSignature.build(data).sign());
    }

    @Test
    public void signsWithAGivenPatternSecretAndAlgorithm() throws Exception {
        // pattern and algorithm override the configuration, and sign given a key uses that key
        // instead of the configured secret.
        HmacSignature signer = HmacSignature.build(request()).pattern("{method} {path}").algorithm("HmacSHA1");
        assertEquals("Hve590j0vVVgF4tzOpkPoAYYb9c=", signer.generate().sign("key"));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownAlgorithmIsRefused() throws Exception {
        // An algorithm name that no installed provider supports must surface as
        // NoSuchAlgorithmException.
        HmacSignature.build(request()).algorithm("HmacNone").generate().sign("key");
    }

    @Test
    public void signWithoutASecretIsRefused() throws Exception {
        // The test expects build to take the file name from the app.conf property, so the property
        // is set before build; the error message names that file.
        System.setProperty("app.conf", "missing.conf");
        HmacSignature signer = HmacSignature.build(request());
        try {
            signer.sign();
            fail("no secret is configured");
        } catch (InvalidKeyException e) {
            assertEquals("The secret must be set in: missing.conf", e.getMessage());
            // other.conf names no algorithm, so the default HmacSHA1 stays
            signer.setHmacConfiguration("other.conf");
            assertEquals("0hme3cAqf8uhvMjhsPC9zFs7puU=", signer.sign());
        } finally {
            // Cleared even when the test fails, so tests that run later, in no fixed order, build
            // from the default configuration.
            System.clearProperty("app.conf");
        }
    }

    @Test
    public void switchingTheConfigurationSignsWithTheNewFile() throws Exception {
        HmacSignature signer = HmacSignature.build(request());
        // The pattern of the new file takes effect as well: its string to sign joins path and
        // method with a bar.
        signer.setHmacConfiguration("other.conf");
        assertEquals("9jHhtLGwi9n54t0floolUwznM+dS1iHO2Pbj5Io7fwE=", signer.sign());
        assertEquals("/orders|GET", signer.getStringToSign());
    }

    @Test
    public void switchingToAMissingConfigurationLeavesNoSecret() throws Exception {
        HmacSignature signer = HmacSignature.build(request());
        // A file without a secret drops the earlier secret rather than keeping it.
        signer.setHmacConfiguration("missing.conf");
        try {
            signer.sign();
            fail("no secret is configured");
        } catch (InvalidKeyException e) {
            assertEquals("The secret must be set in: missing.conf", e.getMessage());
        }
    }

    @Test
    public void headersComeFromTheConfiguration() {
        Map<String, String> expected = new HashMap<>();
        expected.put("X-Api-Key", "abc");
        expected.put("X-Client", "tests");
        // Map equality compares every entry, so exactly the configured headers must be returned.
        assertEquals(expected, HmacSignature.build(request()).getHeaders());
    }

    @Test
    public void timeIsRenderedInGmtWithTheConfiguredFormat() {
        // Called only to load the configuration, whose time format toDataTimeString uses; 22:30 at
        // +02:00 is 20:30 GMT, giving 20261217T203000Z.
        HmacSignature.build(request());
        DateTime time = new DateTime(2026, 12, 17, 22, 30, 0, DateTimeZone.forOffsetHours(2));
        assertEquals("20261217T203000Z", HmacSignature.toDataTimeString(time));
    }

    @Test
    public void loadConfigReadsAFile() {
        // An existing file path is read directly instead of as a classpath resource, and each
        // value is keyed by its dotted path.
        Tote config = new LoadConfig().config("src/test/resources/other.conf").load();
        assertEquals("other-secret", config.get("application.secret", null, String.class));
    }
}
