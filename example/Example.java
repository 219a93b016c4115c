// Example: a caller of the DISC Java API, run against the in-memory stand-in backend of stubs/.

import com.icodici.crypto.PrivateKey;
import com.icodici.disc.i2.dip.InMemoryBackend;
import com.icodici.disc.i2.dip.NetClient;

import disc.*;

import java.math.BigDecimal;
import java.security.KeyPairGenerator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Example {
    /**
     * The steps run in dependency order: the backend and its contracts exist before any DISC call,
     * the subscription is made before the credits it waits for, and the closed instance is made
     * last so the open one can be shown still working.
     */
    public static void main(String[] args) throws Exception {
        // PrivateKey is built from the PKCS#8 bytes that getEncoded gives for an RSA private key;
        // this one key signs the emission and the approval below.
        var key = new PrivateKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());

        // The state's side: two parties of one state, and a repayment owed by each.
        var backend = new InMemoryBackend(NetClient.DEFAULT_URL);
        // Both parties belong to state-1, so the repayment listing below finds the repayments of
        // both.
        String alpha = backend.addParty("Alpha", "state-1", new BigDecimal("1000"));
        String beta = backend.addParty("Beta", "state-1", new BigDecimal("500"));
        // Only Alpha's repayment id is kept, because only that one is approved later; Beta's still
        // shows in the listing.
        String alphaRepayment = backend.addRepayment(alpha, new BigDecimal("120.50"));
        backend.addRepayment(beta, new BigDecimal("80"));

        // A null URL is given, and the backend above was started at NetClient.DEFAULT_URL; the
        // test reachesBackendAtUrlOrDefault expects a null URL to reach that backend.
        var disc = new DISC(null, key);
        System.out.println("API version: " + disc.getApiVersion());
        System.out.println("backend version: " + disc.backendVersion().getVersion() + " / " + disc.getBackendVersion());

        var emission = disc.initialEmission("Gamma", "state-1", new BigDecimal("300"), key);
        System.out.println("initial emission: " + emission.getBlockchainId());
        // The explicit type argument is needed because in a string concatenation Java would infer
        // Object and getBlockchainId could not be called.
        System.out.println("unpacked: " + disc.<BlockchainContract>unpackBlockchainContract(emission.getPacked()).getBlockchainId());

        System.out.println("party Alpha: " + disc.<Party>getContractByBlockchainId(alpha).getBlockchainId());
        // The test contractsByIdOfEachKind expects null for an unknown id, so this prints null.
        System.out.println("unknown id: " + disc.getContractByBlockchainId("no-such-id"));

        for (RepaymentContract r : disc.getRepaymentContratcs("state-1"))
            System.out.println("repayment " + r.getBlockchainId() + ": " + r.getAmount() + " owed by "
                    + r.getParty().getBlockchainId() + ", approved at " + r.getApprovedAt());

        RepaymentContract repayment = disc.getContractByBlockchainId(alphaRepayment);
        repayment.approve(key);
        System.out.println("approved at " + repayment.getApprovedAt());
        // Looking up by the original id gives the newest revision, which approve made; its id
        // differs from alphaRepayment while the amount stays the same.
        RepaymentContract revision = disc.getContractByBlockchainOriginId(alphaRepayment);
        System.out.println("newest revision: " + revision.getBlockchainId() + ", amount " + revision.getAmount());

        // The count of 2 matches the two credits below; await returns false if fewer arrive within
        // five seconds, and that is printed, not thrown.
        var received = new CountDownLatch(2);
        // With null no earlier pushes are replayed, so only credits made after subscribing are
        // counted.
        var subscription = disc.subscribeToEventsSince(null, event -> {
            System.out.println("event: " + event);
            received.countDown();
        });
        backend.creditAdvance(alpha, new BigDecimal("40"));
        backend.creditAdvance(beta, new BigDecimal("25"));
        System.out.println("both events received: " + received.await(5, TimeUnit.SECONDS));
        // After this the backend no longer sends this client its pushes.
        subscription.unsubscribe();

        disc.deleteTestPartyByName("Beta");
        // The test deleteTestParty expects a deleted party's id to give null.
        System.out.println("Beta after deletion: " + disc.getContractByBlockchainId(beta));

        // A separate instance is closed so that the open disc can be shown unaffected; the test
        // closeEndsOnlyThatInstance expects an IOException from the closed one.
        var closed = new DISC(null, key);
        closed.close();
        try {
            closed.backendVersion();
        } catch (Exception e) {
            System.out.println("after close: " + e + "; another instance still gets " + disc.getBackendVersion());
        }
    }
}
