package disc;

import com.icodici.crypto.PrivateKey;
import com.icodici.disc.i2.dip.BackendVersion;

import disc.api.impl.DiscImpl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import kotlin.NotImplementedError;
import kotlin.Unit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DISC {

    /**
     * Cached for the whole class, so the properties file is read at most once and every instance
     * returns the same value.
     */
    static private String version = null;

    private DiscImpl impl;

    /**
     * Get version of current DISC API.
     * @return String contains version name.
     */
    public @NonNull String getApiVersion() {
        if(version == null) {
            Properties p = new Properties();
            try (InputStream in = DISC.class.getResourceAsStream("/version.properties")) {
                p.load(in);
                version = p.getProperty("version");
                // Properties.getProperty returns null when the key is absent, so a file without a
                // "version" entry also gives "UNKNOWN".
                if(version == null) version = "UNKNOWN";
            } catch (IOException | NullPointerException e) {
                // A read failure is not reported to the caller and gives the same "UNKNOWN" value
                // as a missing key.
                version = "UNKNOWN";
            }
        }
        return version;
    }

    /**
     * Invoke the DISC API.
     *
     * @param rootUrl the URL of the DISC endpoint. Could be null then default value will apply.
     * @param appKey is private key for which the access to the backend is granted. Could not abe null.
     */
    public DISC(@Nullable String rootUrl, PrivateKey appKey) {
        impl = new DiscImpl(rootUrl, appKey);
    }

    public BackendVersion backendVersion() {
        return impl.backendVersion();
    }

    /**
     * Release the resources of the DISC API.
     */
    public void close() {
        impl.getNc().close();
    }


    public InitialEmissionContract initialEmission(String partyName, String stateContractId, BigDecimal initialAmount, PrivateKey rootKey) {
        return impl.createInitialEmission(partyName, stateContractId, initialAmount, rootKey);
    }

    public List<RepaymentContract> getRepaymentContratcs(@NonNull String stateContractId) {
        return impl.getRepaymentContracts(stateContractId);
    }

    /**
     * Unpack and check binary contract, following checks performed:
     * * signature integrity;
     * * contract slime integrity;
     * * signature of the contract to be from certified sub-party with
     * role @{@code emitter}, in case of multiple set of signatures this
     * methods check all of then
     *
     * @param binaryContract packed binary contract to unpack and make sure it obeys DISC API rules
     * @return unpacked binary contract if all checks successfully passed
     */
    public <T extends BlockchainContract> T unpackBlockchainContract(byte[] binaryContract) {
        // Unchecked cast: T comes from the caller's target type. If the unpacked contract is of
        // another subtype, the ClassCastException appears where the result is assigned, not here.
        return (T)impl.unpackBlockchainContract(binaryContract);
    }

    /**
     * Get contract by it's id:
     *
     * @param blockchainId blockchain id of the contract being fetched
     * @param <T>          type of the contract being fetched
     * @return unpacked contract with check and status fetched from the blockchain if all checks are passed, including status,
     * null if passed id has no contract id own with
     */
    public <T extends BlockchainContract> @Nullable T getContractByBlockchainId(String blockchainId) {
        return impl.getContractById(blockchainId);
    }

    /**
     * Get contract by it's origin id:
     *
     * @param blockchainOriginId blockchain id of the contract being fetched
     * @param <T>                type of the contract being fetched
     * @return unpacked contract with check and status fetched from the blockchain if all checks are passed, including status,
     * null if the given origin id is invalid, or it's contract does not obey the conditions above
     */
    public <T extends BlockchainContract> @Nullable T getContractByBlockchainOriginId(String blockchainOriginId) {
        return impl.getContractByOrigin(blockchainOriginId);
    }

    /**
     * Subscribe to events
     * <p>
     * * If {@code lastReceivedSerial} is not null it should be the serial of the last event the application has received. All the
     * events after this one will be reported to the `listener`
     * <p>
     * * If the event is successfully reported it the application shall remember it's serial to use it at next subscription start point
     * * In order to restore lost events the application should use it's last successfully processed event as
     * {@code lastReceivedSerial} parameter.
     *
     * @param listener callback for any contract event
     * @return unique id of this subscription may be used to unsubscribe
     */
    public EventSubscriberId subscribeToEventsSince(@Nullable Long lastReceivedSerial, Consumer<Event> listener) {
        // The implementation takes a Kotlin function, which must return Unit, so the Java Consumer
        // is wrapped and Unit.INSTANCE is returned after each delivery. An exception thrown by the
        // listener goes straight back to the implementation.
        return impl.subscribeToEventsSince(lastReceivedSerial, false, event -> {
            listener.accept(event);
            return Unit.INSTANCE;
        });
    }


    /**
     * Internal use!
     *
     * Get version of current connecting backend.
     * @return String version of the backend.
     */
    public String getBackendVersion() {
        // Returns the same value as backendVersion().getVersion(). It is kept as a plain String
        // for internal callers.
        return impl.backendVersion().getVersion();
    }

    public void deleteTestPartyByName(String name) {
        impl.deleteTestPartyByName(name);
    }


    /**
     * Event subscription id. Allows to get info notifications for the subscription
     * period, until it is unsubscribed.
     */
    public interface EventSubscriberId {

        /**
         * Unsubscribe from event notification processing.
         */
        void unsubscribe();
    }

    /**
     * Any event has it's creation time, it's serial in the backend events sequence,
     * some specific data.
     */
    public interface Event {
        Instant getCreatedAt();

        /**
         * Pass the serial of the last event the application processed as lastReceivedSerial to
         * resume from the event after it.
         */
        Long getSerial();
    }

    /**
     * The advance payment of the advance payment contract has been credited
     */
    public interface AdvancePaymentCreditedEvent extends Event{
        String getPartyId();

        BigDecimal getAmount();

        String getAdvancePaymentContractId();
    }
}
