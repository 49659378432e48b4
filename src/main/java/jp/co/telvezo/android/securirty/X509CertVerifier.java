/*
 * Checks an X.509 certificate against an array of trusted certificates. verify tests the target's
 * validity period, can reject a self-signed target, and can check its key usage and extended key
 * usage. It then climbs issuer links through the trusted array until it reaches a self-signed
 * certificate. Each link comes from findIssuer, which takes the first trusted entry whose subject
 * DN equals the child's issuer DN and whose public key verifies the child's signature. Failures
 * surface as CertificateException, while isSignedBy turns signature errors into false. All methods
 * are static and no state is kept.
 */
package jp.co.telvezo.android.securirty;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

public class X509CertVerifier {
    private static final String TAG = "X509CertUtil";

    /**
     * Used both as the exception message and as the log text when the key usage extension is
     * absent.
     */
    private static final String ERR_NO_KEY_USAGE =
            "no key usage.";

    /**
     * Maximum depth of X.509 certificate chain.
     */
    private static final int MAX_PATH = 5;

    /**
     * Verify chain of X.509 certificate.
     *
     * @param target      target certificate
     * @param trusted     trusted certificate list
     * @throws CertificateException if this X.509 certificate chain isn't good
     */
    public static void verify(
            @NonNull X509Certificate target,
            @NonNull X509Certificate[] trusted,
            boolean checkUsage,
            boolean rejectSelf
    ) throws CertificateException {
        Objects.requireNonNull(target, "target is null.");
        Objects.requireNonNull(trusted, "trusted is null.");
        // An empty array is rejected up front with IllegalArgumentException rather than later with
        // an issuer-not-found CertificateException.
        if (trusted.length <= 0) {
            throw new IllegalArgumentException("trusted is empty.");
        }

        /* Check this cert */
        target.checkValidity();
        if (rejectSelf) {
            verifyNotSelfSigned(target);
        }
        if (checkUsage) {
            // Usage is checked only on the target. A missing key usage or extended key usage
            // extension is tolerated. When present, key usage must allow digital signature or
            // non-repudiation, and extended key usage must include code signing or any usage.
            verifyKeyUsage(target, true, false);
            verifyExtendedKeyUsage(target, true, false);
        }

        /* Check trusted cert */
        X509Certificate cert = target;
        // Throws CertificateException when no trusted entry issued the target.
        X509Certificate issuer = findIssuer(cert, trusted);
        // Each pass checks the current issuer's validity, then steps one link up and stops once
        // the next issuer found is self-signed. Example: target T signed by self-signed root R
        // with trusted = [R]: the first issuer is R, pass 0 checks R, finds R as its own issuer,
        // sees it is self-signed and returns.
        for (int i = 0; i < MAX_PATH; ++i) {
            issuer.checkValidity();

            cert = issuer;
            issuer = findIssuer(cert, trusted);
            if (isSelfSigned(issuer)) {
                return;
            }
        }

        // Reached after MAX_PATH (5) passes without meeting a self-signed issuer; this also ends
        // chains where two certificates issue each other.
        throw new CertificateException("certificate chain is too deep.");
    }

    private static @NonNull X509Certificate findIssuer(
            @NonNull X509Certificate cert,
            @NonNull X509Certificate[] trusted
    ) throws CertificateException {
        X509Certificate issuer = findIssuerSafe(cert, trusted);

        if (issuer == null) {
            // String.valueOf turns a null principal into the text null rather than failing while
            // building the message.
            String certDN = String.valueOf(cert.getSubjectDN());
            throw new CertificateException(
                    String.format("issuer for %s not found.", certDN));
        }

        return issuer;
    }

    private static @Nullable X509Certificate findIssuerSafe(
            @NonNull X509Certificate cert,
            @NonNull X509Certificate[] trusted
    ) {
        // Array order decides which entry wins when several match.
        for (X509Certificate x509 : trusted) {
            if (isIssuer(cert, x509)) {
                return x509;
            }
        }

        return null;
    }

    private static boolean isIssuer(
            @NonNull X509Certificate certIn,
            @NonNull X509Certificate certIssuer
    ) {
        /* check issuer Subject DN for issuee */
        Principal in = certIn.getIssuerDN();
        Principal issuer = certIssuer.getSubjectDN();
        // The name is compared first, so the signature check runs only for candidates whose
        // subject DN equals the issuer DN.
        if (!in.equals(issuer)) {
            return false;
        }

        /* check signature for issuer key */
        PublicKey certIssuerKey = certIssuer.getPublicKey();
        if (!isSignedBy(certIn, certIssuerKey)) {
            return false;
        }

        /* OK */
        return true;
    }

    private static void verifyNotSelfSigned(
            @NonNull X509Certificate cert
    ) throws CertificateException {
        if (isSelfSigned(cert)) {
            String certDN = String.valueOf(cert.getSubjectDN());
            throw new CertificateException(certDN + " is self signed.");
        }
    }

    private static boolean isSelfSigned(
            @NonNull X509Certificate cert
    ) {
        PublicKey certKey = cert.getPublicKey();
        // A certificate counts as self-signed when its own public key verifies its signature; its
        // issuer and subject names are not compared.
        return isSignedBy(cert, certKey);
    }

    private static boolean isSignedBy(
            @NonNull X509Certificate cert,
            @NonNull PublicKey key
    ) {
        // Every checked failure from verify, including an unknown algorithm or provider, reads as
        // not signed, so callers only ever see false.
        try {
            cert.verify(key);
            return true;
        } catch(SignatureException
                | InvalidKeyException
                | CertificateException
                | NoSuchAlgorithmException
                | NoSuchProviderException e
        ) {
            return false;
        }
    }

    private static void verifyKeyUsage(
            @NonNull X509Certificate cert,
            boolean allowUndefined,
            boolean allowWithoutDigitalSignature
    ) throws CertificateException {
        // getKeyUsage returns null when the extension is absent.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            if (!allowUndefined) {    // No Key Usage
                throw new CertificateException(ERR_NO_KEY_USAGE);
            }
            Log.i(TAG, ERR_NO_KEY_USAGE);
            return;
        }

        if (keyUsage.length != 9) {    // Invalid Key Usage
            throw new CertificateException("unexpected key usage.");
        }
        // Bits 0 and 1 are digitalSignature and nonRepudiation in the X.509 KeyUsage order; either
        // one is enough.
        if (!keyUsage[0] && !keyUsage[1]) {    // No digital signature key usage
            if (!allowWithoutDigitalSignature) {
                throw new CertificateException("bad key usage.");
            }
        }
    }

    private static void verifyExtendedKeyUsage(
            @NonNull X509Certificate cert,
            boolean allowUndefined,
            boolean allowWithoutCodeSigning
    ) throws CertificateException {
        try {
            List<String> extKeyUsage = cert.getExtendedKeyUsage();
            if (extKeyUsage == null) {
                if (!allowUndefined) {    // No Extended Key Usage
                    // This plain CertificateException is not a CertificateParsingException, so it
                    // passes through the catch below.
                    throw new CertificateException("no extended key usage.");
                }
                Log.i(TAG, "no extended key usage.");
                return;
            }

            verifyExtendedKeyUsage(
                    extKeyUsage,
                    allowWithoutCodeSigning);
        } catch(CertificateParsingException e) {
            // An extension that cannot be decoded is treated like a missing one: it is an error
            // unless allowUndefined is set, and otherwise it is only logged.
            if (!allowUndefined) {    // Invalid Extended Key Usage
                throw new CertificateException("invalid extended key usage.");
            }
            Log.i(TAG, "invalid extended key usage.");
        }
    }

    private static void verifyExtendedKeyUsage(
            @NonNull List<String> extKeyUsage,
            boolean allowWithoutCodeSigning
    ) throws CertificateException {
        // These are the standard OIDs for anyExtendedKeyUsage and code signing; either one
        // satisfies the check.
        boolean anyExtendedKeyUsage = extKeyUsage.contains("2.5.29.37.0");
        boolean codeSigning         = extKeyUsage.contains("1.3.6.1.5.5.7.3.3");

        if (!anyExtendedKeyUsage && !codeSigning) {
            if (!allowWithoutCodeSigning) {
                throw new CertificateException("bad extended key usage.");
            }
        }
    }
}
