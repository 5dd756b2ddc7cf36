package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies a licence code offline. A code is {@code payload.signature}, both URL-safe Base64; the
 * payload is three lines (email, device id, expiry date yyyy-MM-dd or empty) signed by the
 * licence server with ECDSA P-256 (SHA256withECDSA). Only the public half of that key is here, so
 * the app can check codes but never make one.
 */
public final class LicenceChecker {

    /** X.509 encoding of the licence server's P-256 public key. */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJJBZTmTtfw50N7GpL1ihra2hgs//1rC+QvNydswqrMXgoEi5"
                    + "qkITC8sLj52QkkSwaJOvlf0XQgFTfDF+MbgUEA==";

    public enum Reason { OK, BAD_FORMAT, BAD_SIGNATURE, BAD_PAYLOAD, EMAIL_MISMATCH, DEVICE_MISMATCH }

    public static final class Result {
        public final boolean valid;
        @NonNull
        public final Reason reason;
        /** yyyy-MM-dd as signed; null for a licence without end date or an unreadable payload. */
        @Nullable
        public final String expirationDate;

        private Result(@NonNull Reason reason, @Nullable String expirationDate) {
            this.valid = reason == Reason.OK;
            this.reason = reason;
            this.expirationDate = expirationDate;
        }
    }

    private LicenceChecker() {
    }

    /** Checks format, signature, payload, then that the code was issued to this email and device. */
    @NonNull
    public static Result verify(@Nullable String code, @Nullable String deviceId, @Nullable String email) {
        // Callers pass the code as typed or received; surrounding spaces are not part of it.
        String trimmed = code == null ? "" : code.trim();
        String[] parts = trimmed.split("\\.", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return new Result(Reason.BAD_FORMAT, null);
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            signature = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException e) {
            return new Result(Reason.BAD_FORMAT, null);
        }
        if (!signatureMatches(payload, signature)) {
            return new Result(Reason.BAD_SIGNATURE, null);
        }
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 3 || fields[0].trim().isEmpty() || fields[1].trim().isEmpty()) {
            return new Result(Reason.BAD_PAYLOAD, null);
        }
        String expiry = fields[2].trim();
        if (!expiry.isEmpty() && !expiry.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new Result(Reason.BAD_PAYLOAD, null);
        }
        String expirationDate = expiry.isEmpty() ? null : expiry;
        // Case alone does not make another address, as in MyAccountActivity's resync check.
        if (email == null || !fields[0].trim().equalsIgnoreCase(email.trim())) {
            return new Result(Reason.EMAIL_MISMATCH, expirationDate);
        }
        if (deviceId == null || !fields[1].trim().equals(deviceId.trim())) {
            return new Result(Reason.DEVICE_MISMATCH, expirationDate);
        }
        return new Result(Reason.OK, expirationDate);
    }

    private static boolean signatureMatches(byte[] payload, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception e) {
            // A malformed DER signature throws instead of returning false; both mean not signed by us.
            return false;
        }
    }
}
