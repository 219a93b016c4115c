/*
 * Tests the DISC client against an InMemoryBackend that each test instance starts at its own
 * random URL, with the test playing the state's side by adding a party, a repayment and advance
 * credits. Each test sets up backend data first and then checks what DISC gives back: contracts of
 * each kind by id and by origin, packing round trips, the signature on an initial emission,
 * approval revisions, deletion, closing, and the order and replay of credit events. Events are
 * gathered into blocking queues by the events helper, and next() ends a test with an error when
 * nothing arrives within five seconds.
 */
package disc

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.InMemoryBackend
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.NetClient
import com.icodici.disc.i2.dip.model.Contract

import disc.api.impl.AdvancePaymentContractImpl
import disc.api.impl.BlockchainContractImpl
import disc.api.impl.RepaymentContractImpl
import disc.impl.DiscFactory

import java.io.IOException
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import net.sergeych.mp_tools.globalLaunch

/**
 * JUnit Jupiter makes a new instance for each test method by default, so every test gets a fresh
 * URL, backend, party and repayment, and no backend state is shared between tests.
 */
class DiscTest {
    /**
     * The backend is found by its URL, so a random one keeps each test's backend apart from the
     * others.
     */
    private val url = "test://${UUID.randomUUID()}"
    private val backend = InMemoryBackend(url)
    private val disc = DISC(url, key)
    private val party = backend.addParty("Alpha", "state-1", BigDecimal(100))
    private val repayment = backend.addRepayment(party, BigDecimal(7))

    /**
     * The callback casts every event to AdvancePaymentCreditedEvent, so any other kind of event
     * would throw inside the callback instead of being queued.
     */
    private fun events(d: DISC, since: Long?) =
        LinkedBlockingQueue<DISC.AdvancePaymentCreditedEvent>().also { q ->
            d.subscribeToEventsSince(since) { q += it as DISC.AdvancePaymentCreditedEvent }
        }

    /**
     * poll gives null on a timeout, and the !! turns that into a NullPointerException, so a
     * missing event fails the test.
     */
    private fun LinkedBlockingQueue<DISC.AdvancePaymentCreditedEvent>.next() = poll(5, TimeUnit.SECONDS)!!

    @Test
    fun apiVersion() = assertEquals(DiscFactory.version, disc.apiVersion)

    @Test
    fun initialEmissionIsSignedRootParty() {
        // The cast to BlockchainContractImpl reaches the raw contract, whose state map must match
        // exactly, with the amount kept as the string "5".
        val c = (disc.initialEmission("Beta", "state-1", BigDecimal(5), key) as BlockchainContractImpl).contract
        assertEquals(mapOf("type" to "PartyContract", "name" to "Beta", "stateContractId" to "state-1", "amount" to "5", "isRoot" to "true"), c.state)
        val v = Signature.getInstance("SHA256withRSA")
        // The public key is rebuilt from its X.509 bytes to check the single signature against the
        // sealed bytes with SHA256withRSA.
        v.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(key.publicKey.pack())))
        v.update(c.sealed)
        assertTrue(v.verify(c.signatures.single()))
        // Each case puts "@@@" into either the name or the state id, and either one must be
        // rejected.
        for ((name, state) in listOf("@@@Beta" to "state-1", "Beta" to "@@@state")) {
            val e = assertThrows(IllegalArgumentException::class.java) { disc.initialEmission(name, state, BigDecimal.ONE, key) }
            assertTrue(e.message!!.contains("@@@"))
        }
    }

    @Test
    fun unpackGivesTheSameContract() {
        val emission = disc.initialEmission("Beta", "state-1", BigDecimal(5), key)
        // One contract of each public kind is checked: the unpacked copy must have the same
        // wrapper class and the same id.
        for (c in listOf<BlockchainContract>(emission, disc.getContractByBlockchainId<Party>(party)!!, disc.getContractByBlockchainId<RepaymentContract>(repayment)!!)) {
            val u = disc.unpackBlockchainContract<BlockchainContract>(c.packed)
            assertEquals(c.javaClass, u.javaClass)
            assertEquals(c.blockchainId, u.blockchainId)
        }
    }

    @Test
    fun reachesBackendAtUrlOrDefault() {
        // A backend is started at the default URL so that DISC(null, key) below has something to
        // reach.
        InMemoryBackend(NetClient.DEFAULT_URL)
        for (d in listOf(disc, DISC(null, key))) {
            assertEquals(InMemoryBackend.VERSION, d.backendVersion().version)
            assertEquals(InMemoryBackend.VERSION, d.backendVersion)
        }
        val e = assertThrows(IOException::class.java) { DISC("test://nowhere", key).backendVersion() }
        assertTrue(e.message!!.contains("nothing serves test://nowhere"))
    }

    @Test
    fun contractsByIdOfEachKind() {
        assertTrue(disc.getContractByBlockchainId<BlockchainContract>(party) is Party)
        assertTrue(disc.getContractByBlockchainId<BlockchainContract>(repayment) is RepaymentContract)
        val advance = backend.creditAdvance(party, BigDecimal.TEN)
        // Advance payments have no public interface, so the wrapper class itself is checked.
        assertTrue(disc.getContractByBlockchainId<BlockchainContract>(advance) is AdvancePaymentContractImpl)
        assertNull(disc.getContractByBlockchainId<BlockchainContract>("unknown"))
        assertNull(disc.getContractByBlockchainOriginId<BlockchainContract>("unknown"))
        // A contract whose type is not one DISC knows must give an InternalErrorException, not
        // null.
        val other = backend.register(Contract(mutableMapOf("type" to "Other")))
        assertThrows(InternalErrorException::class.java) { disc.getContractByBlockchainId<BlockchainContract>(other) }
    }

    @Test
    fun repaymentContractsOfAState() {
        // A repayment of a party in state-2 must not show up in state-1's list, and a state with
        // no repayments gives an empty list.
        backend.addRepayment(backend.addParty("Gamma", "state-2", BigDecimal.ONE), BigDecimal.ONE)
        assertEquals(listOf(repayment), disc.getRepaymentContratcs("state-1").map { it.blockchainId })
        assertEquals(listOf<RepaymentContract>(), disc.getRepaymentContratcs("state-3"))
    }

    @Test
    fun repaymentFields() {
        val r = disc.getContractByBlockchainId<RepaymentContract>(repayment)!!
        assertEquals(BigDecimal(7), r.amount)
        assertEquals(party, r.party.blockchainId)
        assertNull(r.approvedAt)
    }

    @Test
    fun approveMakesArchivedRevision() {
        val r = disc.getContractByBlockchainId<RepaymentContract>(repayment)!!
        r.approve(key)
        assertNotNull(r.approvedAt)
        // The newest revision by origin must have a new id, be owned by the backend's archive
        // address, have the approving key as creator and keep the amount.
        val revision = disc.getContractByBlockchainOriginId<RepaymentContractImpl>(repayment)!!
        assertTrue(revision.blockchainId != repayment)
        assertEquals(listOf(backend.archiveAddress), revision.contract.ownerKeys.toList())
        assertEquals(listOf(key.publicKey.longAddress), revision.contract.creatorKeys.toList())
        assertEquals(r.amount, revision.amount)
    }

    @Test
    fun deleteTestParty() {
        disc.deleteTestPartyByName("Alpha")
        assertNull(disc.getContractByBlockchainId<Party>(party))
    }

    @Test
    fun closeEndsOnlyThatInstance() {
        // The second instance is made before the close, so the test shows that closing one leaves
        // the other working.
        val other = DISC(url, key)
        disc.close()
        assertThrows(IOException::class.java) { disc.backendVersion() }
        assertEquals(InMemoryBackend.VERSION, other.backendVersion)
    }

    @Test
    fun eventsOfCredits() {
        val q = events(disc, null)
        // In a fresh backend the pushes are numbered from 1, so the credits of 1 and 2 must arrive
        // as serials 1 and 2, in that order.
        val ids = listOf(BigDecimal(1), BigDecimal(2)).map { backend.creditAdvance(party, it) }
        for ((i, id) in ids.withIndex()) {
            val e = q.next()
            assertEquals(i + 1L, e.serial)
            assertNotNull(e.createdAt)
            assertEquals(party, e.partyId)
            assertEquals(BigDecimal(i + 1), e.amount)
            assertEquals(id, e.advancePaymentContractId)
            assertTrue(disc.getContractByBlockchainId<BlockchainContract>(id) is AdvancePaymentContractImpl)
        }
    }

    @Test
    fun eventsSinceLastSerial() {
        repeat(3) { backend.creditAdvance(party, BigDecimal.ONE) }
        // Three credits already exist; subscribing since serial 1 must replay 2 and 3, and the
        // credit made afterwards must arrive live as 4.
        val q = events(DISC(url, key), 1)
        backend.creditAdvance(party, BigDecimal.ONE)
        assertEquals(listOf(2L, 3L, 4L), List(3) { q.next().serial })
    }

    @Test
    fun unsubscribeStopsEvents() {
        val q = LinkedBlockingQueue<DISC.Event>()
        // Unsubscribing right after subscribing may finish later, so the loop waits up to 500 × 10
        // ms for the backend's subscriber set to empty.
        disc.subscribeToEventsSince(null) { q += it }.unsubscribe()
        repeat(500) { if (backend.subscribers.isNotEmpty()) Thread.sleep(10) }
        assertTrue(backend.subscribers.isEmpty())
        backend.creditAdvance(party, BigDecimal.ONE)
        assertNull(q.poll(300, TimeUnit.MILLISECONDS))
        val gate = CountDownLatch(1)
        // The 64 coroutines block threads of the global scope until the gate opens, so the
        // subscribe, unsubscribe and new subscription below are made while that pool is busy.
        repeat(64) { globalLaunch { gate.await() } }
        disc.subscribeToEventsSince(null) {}.unsubscribe()
        val again = events(disc, null)
        gate.countDown()
        // The 300 ms give the queued work time to run before the credit that the later
        // subscription must still receive.
        Thread.sleep(300)
        backend.creditAdvance(party, BigDecimal.ONE)
        again.next()
    }

    companion object {
        /**
         * A single RSA key is shared by every test instance; the field initializers above use it.
         */
        val key = PrivateKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().private.encoded)
    }
}
