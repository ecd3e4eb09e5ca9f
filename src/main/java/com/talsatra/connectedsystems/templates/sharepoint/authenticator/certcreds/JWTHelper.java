/*
 * Builds the signed client-assertion JWT that the certificate authenticator sends instead of a
 * client secret. createClientAssertion sets the claims: the audience is the tenant token endpoint,
 * issuer and subject are the application ID, with a random ID and a ten-minute validity window. It
 * puts the thumbprint in the x5t header and signs with RS256 using a key loaded from PEM text. Key
 * loading first normalizes pasted PEM, then uses the BouncyCastle PEM parser, decrypting with the
 * password when needed. The static block registers the provider that the "BC" lookups depend on.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds;

import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidPrivateKeyException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidThumbprintException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Builds signed JWT client assertions for certificate credentials.
 */
public class JWTHelper {
    /**
     * Converted as 10 * 60 * 1000 = 600,000 ms; the product fits in an int before it is added to
     * the long timestamp.
     */
    private static final int JWT_TOKEN_LIFETIME_MINUTES = 10;

    static {
        // Adding the BouncyCastle provider is necessary to parse the PEM-encoded private key
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Private Constructor
     */
    private JWTHelper() {
    }

    public static String createClientAssertion(AbstractClientCredentialInputs inputs) throws InvalidPrivateKeyException, InvalidThumbprintException {
        // The cs inputs provide the thumbprint in hex; decode it and encode it as base64url for the header.
        byte[] thumbprintHex;

        try {
            // Throws DecoderException on an odd length or a non-hex character, so a thumbprint
            // written as "AB:CD" fails and becomes InvalidThumbprintException.
            thumbprintHex = Hex.decodeHex(inputs.getThumbprint());

            // One timestamp feeds both claims, so exp is exactly the lifetime after nbf.
            long now = System.currentTimeMillis();

            // The audience must be exactly the endpoint the authenticator posts to, or the token
            // endpoint rejects the assertion.
            JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                    .audience(Collections.singletonList(String.format("https://login.microsoftonline.com/%s/oauth2/v2.0/token", inputs.getDirectoryId())))
                    .issuer(inputs.getApplicationId())
                    .jwtID(UUID.randomUUID().toString())
                    .notBeforeTime(new Date(now))
                    .expirationTime(new Date(now + JWT_TOKEN_LIFETIME_MINUTES * 60 * 1000))
                    .subject(inputs.getApplicationId())
                    .build();

            JWSHeader.Builder builder = new JWSHeader.Builder(JWSAlgorithm.RS256);
            // The x5t value encodes the raw bytes, not the hex text: hex "0AFF" gives bytes 0x0A
            // 0xFF, which encode to "Cv8".
            builder.x509CertThumbprint(Base64URL.encode(thumbprintHex));

            SignedJWT jwt = new SignedJWT(builder.build(), claimsSet);

            // Sign the JWT with the private key
            RSASSASigner signer = new RSASSASigner(getPrivateKey(inputs));
            // A signing failure throws JOSEException, which the catch below turns into
            // InvalidPrivateKeyException.
            jwt.sign(signer);
            // Compact form: base64url header, payload and signature joined by dots, posted as the
            // client_assertion form field.
            return jwt.serialize();

        } catch (DecoderException e) {
            throw new InvalidThumbprintException(e);
        } catch (JOSEException e) {
            throw new InvalidPrivateKeyException(e);
        }
    }

    private static PrivateKey getPrivateKey(AbstractClientCredentialInputs inputs) throws InvalidPrivateKeyException {
        String password = inputs.getPassword();

        // An empty string lets toCharArray run below; unencrypted keys never use the password.
        if (password == null) {
            password = "";
        }

        try {
            return parsePemPrivateKey(inputs.getPrivateKey(), password);
        } catch (IOException | OperatorCreationException | PKCSException e) {
            throw new InvalidPrivateKeyException(e);
        }
    }

    /**
     * Keeps only the first BEGIN...END block; text outside it is dropped. Spaces inside the body,
     * except those following a colon, become newlines, so a key pasted on one line is split back
     * into PEM lines while header lines such as "Proc-Type: 4,ENCRYPTED" stay whole. The header and
     * footer keep their spaces, e.g. "BEGIN RSA PRIVATE KEY".
     */
    private static String formatPrivateKey(String privateKeyStr) throws InvalidPrivateKeyException {

        final String keyPattern = "(?<header>-----BEGIN.+?-----)(?<key>.+?)(?<footer>-----END.+?-----)";

        final Pattern pattern = Pattern.compile(keyPattern, Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(privateKeyStr);

        if (matcher.find()) {
            // Example: a body of " MIIB abc " becomes "\nMIIB\nabc\n", so the base64 lines sit
            // between the markers as PEM expects.
            final String privateKeyOnly = matcher.group("key").replaceAll("(?<!:) ", "\n");

            return String.format("%s%s%s", matcher.group("header"), privateKeyOnly, matcher.group("footer"));
        }

        throw new InvalidPrivateKeyException("Provided Private Key is not in an expected format");
    }

    private static PrivateKey parsePemPrivateKey(String privateKeyStr, String password) throws InvalidPrivateKeyException, IOException, OperatorCreationException, PKCSException {

        // Restore new lines inside the key body that may have been converted to spaces
        privateKeyStr = formatPrivateKey(privateKeyStr);

        // The key text lives only in memory; the three resources are closed in reverse order when
        // the block exits.
        try (InputStream privateKeyIS = new ByteArrayInputStream(privateKeyStr.getBytes(StandardCharsets.UTF_8));
             Reader reader = new InputStreamReader(privateKeyIS);
             PEMParser pemParser = new PEMParser(reader)) {

            // "BC" resolves only because the static block registered BouncyCastle when the class
            // loaded.
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

            // Only the first BEGIN...END block survives formatPrivateKey, so the key must be the
            // first block. If a certificate block comes first, the parser yields a non-key object,
            // the loop ends and the exception below is thrown.
            for (Object object = pemParser.readObject(); object != null; object = pemParser.readObject()) {

                // Unencrypted "RSA PRIVATE KEY" blocks parse to PEMKeyPair, "PRIVATE KEY" blocks
                // to PrivateKeyInfo, traditional blocks with an ENCRYPTED Proc-Type header to
                // PEMEncryptedKeyPair, and "ENCRYPTED PRIVATE KEY" blocks to
                // PKCS8EncryptedPrivateKeyInfo.
                if (object instanceof PEMKeyPair) {
                    return converter.getKeyPair((PEMKeyPair) object).getPrivate();
                } else if (object instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) object);
                } else if (object instanceof PEMEncryptedKeyPair) {
                    // Traditional OpenSSL encryption: the decryptor takes the password, and a
                    // wrong password fails in decryptKeyPair.
                    final PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().setProvider("BC").build(password.toCharArray());
                    return converter.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decProv)).getPrivate();
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // Encrypted PKCS#8: a wrong password makes decryptPrivateKeyInfo throw
                    // PKCSException, which getPrivateKey wraps.
                    final InputDecryptorProvider pkcs8InputDecryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray());
                    return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(pkcs8InputDecryptorProvider));
                }
            }

            // Reached when the block parses to nothing or to an object that is not a key.
            throw new InvalidPrivateKeyException("Could not find a private key entry in given input");
        }
    }
}
