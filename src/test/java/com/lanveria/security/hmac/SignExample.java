package com.lanveria.security.hmac;

import com.lanveria.Tote;

import org.joda.time.DateTime;

/**
 * Example: signs the name=value arguments, with date set to now, as the configuration says.
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        Tote data = new Tote();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            data.put(pair[0], pair.length == 2 ? pair[1] : "");
        }
        // Build first: loading the configuration sets the time format that date is rendered in.
        HmacSignature signer = HmacSignature.build(data);
        data.put("date", HmacSignature.toDataTimeString(DateTime.now()));
        String signature = signer.sign();
        System.out.println("String to sign:\n" + signer.getStringToSign());
        System.out.println("Signature: " + signature);
        System.out.println("Headers: " + signer.getHeaders());
    }
}
