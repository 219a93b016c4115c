/*
 * DiscImpl connects to a backend through a NetClient built from the given URL and private key, and
 * wraps contracts in typed implementation classes. It creates and signs root party contracts,
 * decodes serialized payloads, and maps fetched SmartContracts to wrappers, running each backend
 * call inside await. Event subscriptions share one server push stream. A counter and a mutex
 * switch that stream on for the first subscriber and off after the last one cancels, using the id
 * returned by subscribeToEventsSince.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.BackendVersion
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.NetClient
import com.icodici.disc.i2.dip.SubscribeArgs
import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.Push
import com.icodici.disc.i2.dip.model.RepaymentTokenContract
import com.icodici.disc.i2.dip.model.SmartContract
import com.icodici.disc.i2.dip.model.id
import com.icodici.disc.i2.dip.model.optType
import com.icodici.disc.i2.dip.model.signBy
import com.icodici.disc.i2.dip.model.type

import disc.BlockchainContract
import disc.DISC
import disc.InitialEmissionContract
import disc.RepaymentContract

import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sergeych.boss_serialization.BossDecoder
import net.sergeych.bossk.Bossk
import net.sergeych.mp_logger.LogTag
import net.sergeych.mp_logger.info
import net.sergeych.mp_tools.globalLaunch
import net.sergeych.parsec3.Adapter
import net.sergeych.parsec3.WithAdapter

class DiscImpl(
    val urlString: String?,
    private val privateKey: PrivateKey
) : LogTag("DISC") {

    /**
     * The key is converted with toKotlin once here. Every API call below and the pushes flow go
     * through this single client.
     */
    val nc = NetClient(urlString, privateKey.toKotlin())

    fun createInitialEmission(
        partyName: String,
        stateContractId: String,
        initialAmount: BigDecimal,
        rootKey: PrivateKey
    ): InitialEmissionContract {
        // "@@@" is reserved as a service prefix
        require(!partyName.startsWith("@@@")) {
            "имя участника не может начинаться со служебного префикса @@@"
        }
        // Both checks run before any contract is built, so a rejected name never reaches
        // createRoot or signing.
        require(!stateContractId.startsWith("@@@")) {
            "stateContractId не может начинаться со служебного префикса @@@"
        }
        val v = PartyContract.createRoot(partyName, stateContractId, initialAmount, rootKey.publicKey)
        // createRoot must mark the contract as root. If it does not, the method throws before
        // signing, so an unsigned or wrongly signed contract is never wrapped.
        if (v.isRoot != true)
            throw InternalErrorException("неверный корневой контракт: при создании не стоит isRoot")
        v.signBy(rootKey)
        return EmissionContractImpl(this, BCPayload.InitialEmission(v))
    }


    /**
     * Each decoded BCPayload variant maps to its own wrapper, and this instance is passed along so
     * the wrapper can reach the client.
     */
    fun unpackBlockchainContract(data: ByteArray): BlockchainContractImpl {
        return when (val c = BossDecoder.decodeFrom<BCPayload>(Bossk.ByteArrayReader(data))) {
            is BCPayload.InitialEmission -> EmissionContractImpl(this, c)
            is BCPayload.Party -> PartyImpl(this, c)
            is BCPayload.AdvancePayment -> AdvancePaymentContractImpl(this, c)
            is BCPayload.Repayment -> RepaymentContractImpl(this, c)
        }
    }

    suspend fun adapter(): Adapter<WithAdapter> = nc.adapter()
    fun backendVersion(): BackendVersion = await {
        API.version(nc.adapter())
    }

    fun deleteTestPartyByName(name: String) {
        await {
            API.deleteTestParty(adapter(), name)
        }
    }

    fun toBlockchainContract(smartContract: SmartContract): BlockchainContractImpl {
        val c = smartContract.contract
        // The checks run in order: party type first, then a repaymentId key, then subtype
        // "advance". A contract carrying both repaymentId and subtype "advance" therefore becomes
        // a repayment. Anything else throws with the type and the Base64 id.
        return if (smartContract.optType == PartyContract.type)
            PartyImpl(this, BCPayload.Party(PartyContract(c)))
        else {
            println( c.transactionalData )
            if (c.transactionalData["repaymentId"] != null)
                RepaymentContractImpl(this, BCPayload.Repayment(RepaymentTokenContract(c)))
            else if (c.transactionalData["subtype"] == "advance")
                AdvancePaymentContractImpl(this, BCPayload.AdvancePayment(AdvancePaymentContract(c)))
            else
                throw InternalErrorException("неизвестный контракт: ${smartContract.type}: ${smartContract.id.toBase64String()}")
        }
    }

    /**
     * When the backend returns null, the let is skipped and null passes through the unchecked
     * cast, because T's bound is nullable.
     */
    fun <T : BlockchainContract?> getContractById(hashIdString: String): T = await {
        API.getContractById(nc.adapter(), hashIdString)?.let { toBlockchainContract(it) } as T
    }

    fun <T : BlockchainContract?> getContractByOrigin(hashIdString: String): T = await {
        API.getContractByOrigin(nc.adapter(), hashIdString)?.let { toBlockchainContract(it) } as T
    }

    /**
     * Each returned contract is classified with toBlockchainContract and then cast to
     * RepaymentContract.
     */
    fun getRepaymentContracts(stateContractId: String): List<RepaymentContract> = await {
        API.getRepaymentContracts(nc.adapter(), stateContractId).map { toBlockchainContract(it) as RepaymentContract }
    }

    /**
     * subCounter counts live subscriptions. pushSwitch makes the subscribe and unsubscribe calls
     * to the server run one at a time.
     */
    val subCounter = AtomicInteger(0)
    private val pushSwitch = Mutex()


    fun subscribeToEventsSince(
        lastId: Long?,
        receiveTrace: Boolean = false,
        f: (DISC.Event) -> Unit
    ): DISC.EventSubscriberId = await {
        // the first subscriber turns server pushes on, the last one to cancel turns them off
        val isFirst = subCounter.getAndIncrement() == 0

        // getAndIncrement returns the old value. With the counter at 0, this caller moves it to 1
        // and subscribes to pushes, starting from lastId. A second caller sees 1 and skips
        // straight to collecting.
        if (isFirst) pushSwitch.withLock {
            info { "подключаемся к пуш-уведомлениям" }
            API.subscribeToPushes(
                adapter(),
                SubscribeArgs(
                    lastId
                )
            )
        }
        // Each subscriber gets its own coroutine collecting the shared pushes flow. Pushes with
        // serial 0 are skipped. AdvancePaymentCredited payloads reach f as event objects, and
        // Trace payloads are only printed.
        val job = globalLaunch {
            nc.pushes.collect { push ->
                if( push.serial == 0L ) println("Ignored transient push: $push")
                else when (val payload = push.payload) {
                    is Push.Payload.AdvancePaymentCredited -> f(
                        object : DISC.AdvancePaymentCreditedEvent {
                            override fun getCreatedAt() = push.createdAt.toInstant()
                            override fun getSerial(): Long = push.serial
                            override fun getPartyId() = payload.partyId
                            override fun getAmount() = payload.payment
                            override fun getAdvancePaymentContractId() = payload.advancePaymentId

                            override fun toString(): String {
                                return "событие №${push.serial}: Авансирование произведено ${payload.payment} -> ${payload.partyId}"
                            }
                        }
                    )

                    is Push.Payload.Trace ->
                        println("TRACE: ${payload.text}")

                }

            }
        }


        // Invoking the returned id stops this subscriber's collector and releases its slot in the
        // counter.
        return@await DISC.EventSubscriberId {
            job.cancel()
            if (subCounter.decrementAndGet() == 0)
                globalLaunch {
                    pushSwitch.withLock {
                        // The count is checked again under the lock. If a new subscriber raised it
                        // from 0 to 1 after the decrement, pushes stay on and no unsubscribe is
                        // sent.
                        if (subCounter.get() == 0) {
                            info { "отключаем пуш-уведомления" }
                            API.unsubscribeFromPushes(adapter())
                        }
                    }
                }
        }
    }
}
