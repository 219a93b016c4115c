// Stand-in for the DISC backend server: an in-memory one in this JVM, reached by NetClient through
// the URL it was started at. Its host-side calls (addParty, addRepayment, creditAdvance, register)
// play the state's part for the example and the tests.
package com.icodici.disc.i2.dip

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.Contract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.Push
import com.icodici.disc.i2.dip.model.RepaymentTokenContract
import com.icodici.disc.i2.dip.model.SmartContract
import com.icodici.disc.i2.dip.model.signBy

import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class InMemoryBackend(url: String) {
    /** The backend's own key: it signs what the state registers, and its address is the archive's. */
    private val key = PrivateKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().private.encoded)
    private val contracts = mutableMapOf<String, Contract>()
    private val newestByOrigin = mutableMapOf<String, Contract>()
    private val approvedAt = mutableMapOf<String, ZonedDateTime>()
    private val sent = mutableListOf<Push>()
    val subscribers = mutableSetOf<NetClient>()
    val archiveAddress get() = key.publicKey.longAddress

    init {
        running[url] = this
    }

    /** Stores a contract made on the state's side, sealing it where needed, and gives its id. */
    @Synchronized
    fun register(contract: Contract): String {
        if (contract.sealed == null) contract.seal()
        val id = contract.id.toBase64String()
        contracts[id] = contract
        newestByOrigin[contract.originId] = contract
        return id
    }

    fun addParty(name: String, stateContractId: String, amount: BigDecimal): String =
        register(PartyContract.createRoot(name, stateContractId, amount, key.publicKey).apply { signBy(key) }.contract)

    /** A repayment token of [amount] owed by the party [partyId]. */
    fun addRepayment(partyId: String, amount: BigDecimal): String {
        val c = Contract(mutableMapOf("payingPartyId" to partyId, "amount" to amount.toString()))
        c.transactionalData["repaymentId"] = UUID.randomUUID().toString()
        return register(RepaymentTokenContract(c).apply { signBy(key) }.contract)
    }

    /** Registers an advance payment to the party and sends its push to every subscribed client. */
    @Synchronized
    fun creditAdvance(partyId: String, amount: BigDecimal): String {
        val c = Contract(mutableMapOf("partyId" to partyId, "amount" to amount.toString()))
        c.transactionalData["subtype"] = "advance"
        val id = register(c)
        val push = Push(sent.size + 1L, ZonedDateTime.now(), Push.Payload.AdvancePaymentCredited(partyId, amount, id))
        sent += push
        subscribers.forEach { it.push(push) }
        return id
    }

    @Synchronized
    fun handle(client: NetClient, command: String, args: Any?): Any? = when (command) {
        "version" -> BackendVersion(VERSION)
        "getContractById" -> contracts[args]?.let(::SmartContract)
        "getContractByOrigin" -> newestByOrigin[args]?.let(::SmartContract)
        "getRepaymentContracts" -> newestByOrigin.values
            .filter { it.transactionalData["repaymentId"] != null && contracts[it.state["payingPartyId"]]?.state?.get("stateContractId") == args }
            .map(::SmartContract)
        "deleteTestParty" -> {
            val ids = contracts.filterValues { it.state["type"] == PartyContract.type && it.state["name"] == args }.keys
            contracts -= ids
            newestByOrigin.values.removeIf { it.id.toBase64String() in ids }
        }
        "getRepaymentState" -> RepaymentState(approvedAt[args])
        "getArchiveAddress" -> archiveAddress.toString()
        "approveRepaymentContract" -> {
            val c = (args as RepaymentTokenContract).contract
            register(c)
            approvedAt[c.parent!!] = RepaymentTokenContract(c).approvedAt ?: ZonedDateTime.now()
        }
        "subscribeToPushes" -> {
            (args as SubscribeArgs).lastId?.let { last -> sent.filter { it.serial > last }.forEach(client::push) }
            subscribers += client
        }
        "unsubscribeFromPushes" -> subscribers -= client
        else -> throw IllegalArgumentException("unknown command $command")
    }

    companion object {
        const val VERSION = "1.0-in-memory"
        private val running = ConcurrentHashMap<String, InMemoryBackend>()

        fun at(url: String): InMemoryBackend? = running[url]
    }
}
