/*
 * Checks the rules the start flows rest on, without any screens. LicenceChecker.verify is given
 * malformed codes and a well-formed code signed with a key made in the test, and each must fail
 * with its reason. LicenceAccess.evaluate is read at chosen install ages to follow the trial, its
 * days left and its end, and then with a stored code that does not verify.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess.State;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceChecker;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceChecker.Reason;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/** The rules the start jobs rest on: the licence check and states. */
public class StartRulesTest extends TestSupport {

    /**
     * URL-safe Base64 without padding, the form in which both halves of a code are built here.
     */
    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Test
    public void licenceCheckerRefusesMalformedAndForeignCodes() throws Exception {
        // Null, blank, a missing or extra dot and an empty half all fail before any signature
        // check.
        for (String code : new String[] {null, " ", "abc", "a.b.c", ".abc", "abcd.e"}) {
            assertEquals(code, Reason.BAD_FORMAT, LicenceChecker.verify(code, "dev-1", "ann@example.com").reason);
        }
        // Well formed, but signed by a key made here and dropped, not the licence server's: the
        // payload, e-mail and device checks lie behind the signature, out of reach without its key.
        byte[] payload = "ann@example.com\ndev-1\n2099-12-31".getBytes(StandardCharsets.UTF_8);
        // A fresh P-256 key pair, kept nowhere, so its signature cannot match the server's public
        // key.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(new ECGenParameterSpec("secp256r1"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.generateKeyPair().getPrivate());
        signer.update(payload);
        LicenceChecker.Result foreign = LicenceChecker.verify(
                " " + b64(payload) + "." + b64(signer.sign()) + "\n", "dev-1", "ann@example.com");
        assertFalse(foreign.valid);
        assertEquals(Reason.BAD_SIGNATURE, foreign.reason);
    }

    @Test
    public void licenceStatesFollowTheInstallTime() {
        registerInTrial();
        LicenceAccess.Status fresh = LicenceAccess.evaluate(context);
        assertEquals(State.TRIAL, fresh.state);
        assertTrue(fresh.allowed);
        assertEquals(LicenceAccess.TRIAL_DAYS, fresh.trialDaysLeft);
        // Half a day left counts as a whole day: 14 minus 13.5 leaves 0.5, shown as 1.
        installedDaysAgo(13.5);
        assertEquals(1, LicenceAccess.evaluate(context).trialDaysLeft);
        // Just past the 14 days there is no licence, so the state is MISSING and access is
        // refused.
        installedDaysAgo(14.01);
        assertEquals(State.MISSING, LicenceAccess.evaluate(context).state);
        assertFalse(LicenceAccess.evaluate(context).allowed);

        // A stored code that does not verify blocks, trial or not.
        installedDaysAgo(0);
        // Two dot-separated halves pass the format check, so this code fails only at the
        // signature.
        AccountStore.saveLicence(context, "bm90.c2lnbmVk");
        LicenceAccess.Status invalid = LicenceAccess.evaluate(context);
        assertEquals(State.INVALID, invalid.state);
        assertFalse(invalid.allowed);
        assertEquals(Reason.BAD_SIGNATURE, invalid.check.reason);
    }
}
